/*
 * Extracts a media item's audio into a temporary .m4a file, saves it under the item's display name
 * and returns the saved URI with the file's size.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.Remuxer
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome

class AudioExportAction(private val ctx: Context, private val info: MediaInfo) {
    suspend operator fun invoke(progress: (Float) -> Unit): Outcome<String> {
        val cache = Exporter.tempFile(ctx, "a_${System.currentTimeMillis()}.m4a")
        Remuxer.extract(ctx, info.uri, cache, false, true,
            onProgress = progress)
        // A name without a dot is kept whole: 'clip.mp4' becomes 'clip.m4a' and 'clip' becomes
        // 'clip.m4a'.
        val name = info.displayName.substringBeforeLast('.') + ".m4a"
        val uri = Exporter.save(ctx, cache, name, "audio/mp4", ExportKind.AUDIO)
        return Outcome(uri.toString(), TimeFormat.bytes(cache.length()), uri.toString())
    }
}
