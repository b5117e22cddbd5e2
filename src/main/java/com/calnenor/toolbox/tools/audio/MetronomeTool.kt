/*
 * Runs a metronome through the shared TonePlayer. The start button starts clicks with the current
 * bpm, beat count and volume. The settings card and the tap button change those values and push
 * each change to a running player through TonePlayer.flags() when it returns non-null. Tap tempo
 * keeps the last six tap times and turns the average of the usable gaps into a whole BPM clamped
 * to 20..300. Leaving the screen stops the player through the dispose effect.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.material3.Slider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.media.TonePlayer
import com.calnenor.toolbox.ui.ResultBox

import kotlin.math.roundToInt

/** 节拍器：TonePlayer 打拍，重音在第一拍，可敲两下定速。 */
@Composable
internal fun MetronomeTool() {
    // 节拍器状态
    val bpm = remember { mutableFloatStateOf(90f) }
    // Beats per bar, chosen from 2, 3, 4 or 6 in the segmented control.
    val beatsPerBar = remember { mutableIntStateOf(4) }
    // Volume on the slider's default 0..1 range, shown as a percent and passed as the player's
    // gain.
    val volume = remember { mutableFloatStateOf(0.5f) }
    // Mirrors only this screen's own start and stop calls; it is not read back from TonePlayer.
    val playing = remember { mutableStateOf(false) }
    // 敲击定速
    val taps = remember { mutableListOf<Long>() }

    // taps above is a plain remembered list rather than state, so adding a tap does not recompose
    // anything. Only writes to tapHint and bpm redraw. The hint stays empty until the tap button
    // is first pressed.
    val tapHint = remember { mutableStateOf("") }

    // Stops playback when this content leaves composition, so the clicks do not outlive the
    // screen.
    DisposableEffect(Unit) { StopTonePlayerOnDispose() }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        GroupCard {
            MetronomeSettingsContent(bpm, beatsPerBar, volume)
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
                        // The player starts with the values at click time; later edits reach it
                        // only through the flags updates.
                        TonePlayer.start(
                            shape = TonePlayer.Shape.CLICK,
                            gain = volume.floatValue,
                            bpm = bpm.floatValue.toDouble(), beats = beatsPerBar.intValue
                        ); playing.value = true
                    }
                }
            )
            Spacer(Modifier.width(10.dp))
            // Each press records the time and trims the list to the newest six entries before
            // computing.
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
                        // Example: taps at 0, 500, 1000 and 1500 ms give three gaps of 500 ms, an
                        // average of 500, and 60000 / 500 = 120 BPM.
                        if (valid.isNotEmpty()) {
                            val avg = valid.average()
                            // Valid gaps give 20 to 400 BPM. The clamp caps the top at 300, the
                            // slider's limit, so an average of 160 ms gives 375 but becomes 300.
                            bpm.floatValue = (60_000.0 / avg).roundToInt().coerceIn(20, 300).toFloat()
                            // Pushes the new tempo to a running player; when flags() returns null,
                            // nothing is updated.
                            TonePlayer.flags()?.bpm = bpm.floatValue.toDouble()
                            tapHint.value = "按平均间隔算出 ${bpm.floatValue.roundToInt()} BPM"
                        } else {
                            // Reached when every gap falls outside 150..3000 ms, for example two
                            // taps 5 seconds apart.
                            tapHint.value = "敲击间隔差太多，别算"
                        }
                    } else tapHint.value = "再敲一次"
                }
            )
        }
        // The hint stays after playback stops, until the next tap replaces it.
        if (tapHint.value.isNotEmpty()) ResultBox(text = tapHint.value)
        if (playing.value) {
            // Read from the player during composition; the accent frequency is rounded to whole
            // Hz.
            val flags = TonePlayer.flags()
            // The accent frequency is shown as "null" when flags() returns null.
            ResultBox(text = "正在打拍：第 1 拍是 ${flags?.accentFreq?.roundToInt()} Hz 的高音，其余是低音。")
        }
    }
}

/** 节拍器参数：速度、每小节拍数、音量；拖动时同步给正在打的拍子。 */
@Composable
private fun ColumnScope.MetronomeSettingsContent(bpm: MutableFloatState, beatsPerBar: MutableIntState, volume: MutableFloatState) {
    // The slider already stores whole numbers, so the rounding here only formats.
    SettingRow("速度", value = "${bpm.floatValue.roundToInt()} BPM")
    // onValueChange rounds to a whole BPM before storing, so dragging moves in 1 BPM steps, and
    // the rounded value goes to a running player.
    Slider(
        value = bpm.floatValue,
        onValueChange = { bpm.floatValue = it.roundToInt().toFloat(); TonePlayer.flags()?.bpm = bpm.floatValue.toDouble() },
        valueRange = 20f..300f,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        colors = calnenorSliderColors(),
    )
    // The allowed bar lengths. indexOf gives -1 for any other value, and the control receives that
    // as selected.
    val beats = listOf(2, 3, 4, 6)
    // The label reads the stored beat count directly rather than through the segment index.
    SettingRow("每小节", value = "${beatsPerBar.intValue} 拍")
    SegmentedControl(
        labels = beats.map { "$it" },
        selected = beats.indexOf(beatsPerBar.intValue),
        onSelect = { beatsPerBar.intValue = beats[it]; TonePlayer.flags()?.beats = beats[it] },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
    // Example: a volume of 0.5 shows as 50%.
    SettingRow("音量", value = "${(volume.floatValue * 100).roundToInt()}%")
    // Volume is stored unrounded, and each change goes straight to a running player's gain.
    Slider(
        value = volume.floatValue,
        onValueChange = { volume.floatValue = it; TonePlayer.flags()?.gain = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        colors = calnenorSliderColors(),
    )
}
