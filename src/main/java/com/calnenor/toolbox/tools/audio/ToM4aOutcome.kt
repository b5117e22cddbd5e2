/*
 * Remuxes a media item's audio track into an M4A temp file without decoding, saves it as an audio
 * export, and returns its URI with a size note.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.Remuxer
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome

/** 转为 M4A 不需要解码，只把音轨重新封装进 mp4 容器。 */
suspend fun toM4aOutcome(context: Context, info: MediaInfo, progress: (Float) -> Unit): Outcome<String> {
    val out = Exporter.tempFile(context, "audio_${System.currentTimeMillis()}.m4a")
    Remuxer.extract(context, info.uri, out, false, true, onProgress = progress)
    // The export name keeps the source name up to its last dot, so "a.b.mp4" becomes "a.b.m4a" and
    // a dotless "clip" becomes "clip.m4a".
    val uri = Exporter.save(
        context, out, info.displayName.substringBeforeLast('.') + ".m4a", "audio/mp4", ExportKind.AUDIO
    )
    return Outcome(uri.toString(), "已转出 ${TimeFormat.bytes(out.length())}")
}
