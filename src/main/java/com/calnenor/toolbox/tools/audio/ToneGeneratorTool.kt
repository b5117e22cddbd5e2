/*
 * Lets the user preview a tone through the shared TonePlayer and export a three-second WAV of it.
 * Frequency, shape and gain live in remembered holders. ToneSettingsContent edits them, and both
 * the preview start and ToneExportAction read them. playing belongs to this screen and changes
 * only on the preview button, and ToneGeneratorOnDispose stops the player when the screen goes
 * away.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.TonePlayer
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/** 频率发生器：四种波形 + 噪声 + 扫频，可试听，可导出 3 秒 WAV。 */
@Composable
internal fun ToneGeneratorTool() {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()

        // 状态
        val msg = remember { mutableStateOf("") }

    // 生成音频 state
    val freq = remember { mutableFloatStateOf(440f) }

    // gain starts at 0.28 on the slider's 0 to 1 scale, which the label shows as 28%.
    val gain = remember { mutableFloatStateOf(0.28f) }
    val shape = remember { mutableIntStateOf(0) }
    // playing follows taps on the preview button only. It is never read back from TonePlayer, so
    // the label reflects the last tap here.
    var playing by remember { mutableStateOf(false) }

    // Stops the tone when this composable leaves composition, so playback started by the preview
    // button does not keep running after the screen is gone. The Unit key runs the effect once per
    // composition entry.
    DisposableEffect(Unit) { ToneGeneratorOnDispose() }

        Column {
            GroupCard {
                // invoke is an extension on ColumnScope. with() brings the settings instance into
                // scope, and GroupCard's content lambda supplies the ColumnScope receiver.
                with(ToneSettingsContent(freq, shape, gain)) { invoke() }
            }
            // 按钮行
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                PrimaryButton(if (playing) "停止" else "试听", Modifier.weight(1f)) {
                    if (playing) { TonePlayer.stop(); playing = false }
                    else {
                        // Sweep runs from the current frequency up to 20000 Hz, so freq is both
                        // the starting tone and freqLo. The shape index is looked up in SHAPE_MAP,
                        // so it must stay within that map's bounds.
                        TonePlayer.start(shape = AudioTools3.SHAPE_MAP[shape.intValue], freq = freq.floatValue.toDouble(), gain = gain.floatValue, sweepFrom = freq.floatValue.toDouble(), sweepTo = 20000.0)
                        playing = true
                    }
                }
                Spacer(Modifier.width(10.dp))
                PrimaryButton("导出 3 秒 WAV", Modifier.weight(1f), prominent = true) {
                    // Export is launched in the composable's scope and takes a snapshot of the
                    // current freq, shape and gain. Changes made after the tap do not affect that
                    // export.
                    scope.launch { ToneExportAction(msg, freq, shape, ctx, gain).run(this) }
                }
            }

            // The hint shows during any preview, not only during a sweep.
            if (playing) {
                // "%.0f" rounds the frequency for display, so 440.6 Hz shows as "441Hz".
                val sweepHint = "扫频从 ${"%.0f".format(freq.floatValue)}Hz 爬到 20kHz，用来听耳机左右是否一致。\n小提示：长时间大音量正弦会累耳，音量拉到 20% 就够听了。"
                ResultBox(sweepHint)
            }
            // msg holds the status that ToneExportAction writes, and it stays until the next
            // export overwrites it.
            if (msg.value.isNotEmpty()) ResultBox(msg.value)
        }
}
