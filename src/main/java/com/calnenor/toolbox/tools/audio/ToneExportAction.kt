/*
 * Synthesizes three seconds of the selected tone, noise or sweep, writes it as a stereo WAV and
 * saves it through Exporter, reporting the outcome in msg. The whole job runs inside runQueued
 * with a title, a task label and a detail line. The Outcome it builds becomes the success text.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.AudioDsp
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.media.TonePlayer
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued

import kotlinx.coroutines.CoroutineScope

/**
 * The class holds the live state holders, not copies. Each setting is read from its holder at the
 * moment run uses it.
 */
internal class ToneExportAction(
    private val msg: MutableState<String>,
    private val freq: MutableFloatState,
    private val shape: MutableIntState,
    private val context: Context,
    private val gain: MutableFloatState,
) {
    /**
     * Any failure in synthesis, writing or saving is caught and shown in msg rather than thrown.
     */
    suspend fun run(scope: CoroutineScope) {
        msg.value = "生成中…"
        val r = runCatching {
            runQueued(
                "频率发生器",
                "导出 3 秒",
                "${"%.0f".format(freq.floatValue)}Hz ${AudioTools3.SHAPES[shape.intValue]}",
            ) { progress ->
                val durSec = 3.0
                // A sweep rises from the chosen frequency to 20000 Hz. The noise kinds ignore freq
                // and pass 0, 1 or 2 for white, pink or brown.
                val mono = when (AudioTools3.SHAPE_MAP[shape.intValue]) {
                    // SHAPE_MAP, SHAPES and TONE_NAMES are all indexed by the same shape value.
                    // Any shape that is neither sweep nor noise falls to the tone branch, which
                    // passes its name from TONE_NAMES.
                    TonePlayer.Shape.SWEEP -> AudioDsp.sweep(44100, durSec, freq.floatValue, 20000.0, gain.floatValue)
                    TonePlayer.Shape.NOISE_WHITE -> AudioDsp.noise(44100, durSec, 0, gain.floatValue)
                    TonePlayer.Shape.NOISE_PINK -> AudioDsp.noise(44100, durSec, 1, gain.floatValue)
                    TonePlayer.Shape.NOISE_BROWN -> AudioDsp.noise(44100, durSec, 2, gain.floatValue)
                    else -> AudioDsp.tone(44100, durSec, freq.floatValue, gain.floatValue,
                        AudioTools3.TONE_NAMES[shape.intValue])
                }
                progress(0.7f)
                // The mono samples go into both channels at 44100 Hz, so 3 seconds gives 132300
                // frames.
                val pcm = AudioDsp.Pcm(44100, 2, AudioDsp.toMonoStereo(mono))
                // The frequency is rounded to whole hertz in the name, so 440.6 gives "441Hz".
                val name = "糯叽_${"%.0f".format(freq.floatValue)}Hz_${AudioTools3.SHAPES[shape.intValue]}.wav"
                // The temp file and the saved file share one name, so exporting the same frequency
                // and shape twice reuses the same temp path.
                val tmp = Exporter.tempFile(context, name)
                AudioDsp.writeWav(tmp, pcm)
                val uri = Exporter.save(context, tmp, name, "audio/wav", ExportKind.AUDIO)
                // The size is read from the temp file after it has been saved.
                Outcome("$name · ${TimeFormat.bytes(tmp.length())}\n$uri",
                    name, uri.toString())
            }
        }
        // On success the Outcome's string form follows the header line. Any exception thrown
        // inside, including from synthesis or saving, shows its message instead.
        msg.value = r.map { "已导出\n$it" }.getOrElse { "失败：${it.message}" }
    }
}
