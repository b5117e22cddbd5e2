/*
 * Decodes a media item's audio into a WAV temp file, saves it as an audio export, and returns its
 * URI with a size note.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.PcmAudio
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome

suspend fun toWavOutcome(context: Context, info: MediaInfo, progress: (Float) -> Unit): Outcome<String> {
    val out = Exporter.tempFile(context, "audio_${System.currentTimeMillis()}.wav")
    // An exception here ends the function before save, so no export is written.
    PcmAudio.decodeToWav(context, info.uri, out, progress = progress)
    val uri = Exporter.save(
        context, out, info.displayName.substringBeforeLast('.') + ".wav", "audio/wav", ExportKind.AUDIO
    )
    return Outcome(uri.toString(), "已导出 ${TimeFormat.bytes(out.length())}")
}
