/*
 * Renders 60 seconds of the selected noise type at 44.1 kHz mono with the current gain. It writes
 * the samples as a WAV temp file, saves it through Exporter and returns a summary with name, size
 * and save location.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import com.calnenor.toolbox.media.AudioDsp
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome

// —— 离线渲染 60 秒噪声 WAV（单声道）——
internal suspend fun renderNoise(
    names: List<String>,
    context: Context,
    type: MutableIntState,
    gain: MutableFloatState,
    progress: (Float) -> Unit,
): Outcome<String> {
    // Progress is reported only at fixed points: 0.3 before generation and 0.8 after it.
    progress(0.3f)
    val samples = AudioDsp.noise(44100, 60.0, type.intValue, gain.floatValue).also { progress(0.8f) }
    val pcm = AudioDsp.Pcm(44100, 1, samples)
    val fileName = "糯叽_${names[type.intValue]}_60s.wav"
    val f = Exporter.tempFile(context, fileName).also { AudioDsp.writeWav(it, pcm) }
    val saved = Exporter.save(context, f, fileName, "audio/wav", ExportKind.AUDIO)
    return Outcome("$fileName · ${TimeFormat.bytes(f.length())}\n$saved", fileName, saved.toString())
}
