package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.TonePlayer
import com.calnenor.toolbox.ui.ResultBox

import kotlin.math.roundToInt

@Composable
fun AudioTools3Content() {
    // 节拍器状态
    val bpm = remember { mutableFloatStateOf(90f) }
    val beatsPerBar = remember { mutableIntStateOf(4) }
    val volume = remember { mutableFloatStateOf(0.5f) }
    val playing = remember { mutableStateOf(false) }
    // 敲击定速
    val taps = remember { mutableListOf<Long>() }

    val tapHint = remember { mutableStateOf("") }

    // Stops playback when this content leaves composition, so the clicks do not outlive the
    // screen.
    DisposableEffect(Unit) { onDispose { TonePlayer.stop() } }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        GroupCard {
            audioTools3GroupContent(bpm, beatsPerBar, volume)
        }

        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            PrimaryButton(
                if (playing.value) "停下" else "开始",
                modifier = Modifier.weight(1f),
                onClick = {
                    if (playing.value) {
                        // The playing flag is only changed here and after start, so the button
                        // label follows these two calls.
                        TonePlayer.stop(); playing.value = false
                    } else {
                        TonePlayer.start(
                            shape = TonePlayer.Shape.CLICK,
                            gain = volume.floatValue.toDouble(),
                            bpm = bpm.floatValue.toDouble(), beatsPerBar = beatsPerBar.intValue
                        ); playing.value = true
                    }
                }
            )
            Spacer(Modifier.width(10.dp))
            PrimaryButton(
                "敲两下定速",
                modifier = Modifier.weight(1f),
                ghost = true,
                onClick = {
                    val now = System.currentTimeMillis(); taps.add(now)
                    while (taps.size > 6) taps.removeAt(0)
                    if (taps.size >= 2) {
                        // Up to six stored taps give at most five intervals.
                        val iv = taps.zipWithNext { a, b -> b - a }
                        // Only gaps of 150..3000 ms count, so a double tap or a long pause between
                        // tap runs does not skew the average.
                        val valid = iv.filter { it in 150..3000 }
                        if (valid.isNotEmpty()) {
                            val avg = valid.average()
                            // Each interval is converted with 60000 / average ms, then clamped to
                            // 30..240; a 500 ms average gives 120 BPM, and 200 ms gives 300, which
                            // clamps to 240.
                            bpm.floatValue = (60_000.0 / avg).roundToInt().coerceIn(30, 240).toFloat()
                            // Pushes the new tempo to a running player; when flags() returns null,
                            // nothing is updated.
                            TonePlayer.flags()?.bpm = bpm.floatValue
                            tapHint.value = "按平均间隔算出 ${bpm.floatValue.roundToInt()} BPM"
                        } else {
                            tapHint.value = "敲击间隔差太多，别算"
                        }
                    } else tapHint.value = "再敲一次"
                }
            )
        }
        if (tapHint.value.isNotEmpty()) ResultBox(text = tapHint.value)
        if (playing.value) {
            val flags = TonePlayer.flags()
            // The accent frequency is shown as "null" when flags() returns null.
            ResultBox(text = "正在打拍：第 1 拍是 ${flags?.accentFreq?.roundToInt()} Hz 的高音，其余是低音。")
        }
    }
}
