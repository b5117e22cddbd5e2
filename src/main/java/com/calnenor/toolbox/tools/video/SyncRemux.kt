/*
 * Feeds status text into a shared state, runs one queued remux job that writes to a temp file and
 * then saves it, and reports either the saved result or the error message through that same state.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.Remuxer
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued

// Remuxes the video with the audio track shifted by the given milliseconds, without re-encoding the picture
internal suspend fun syncRemux(msg: MutableState<String>, info: MediaInfo, ms: MutableState<String>, context: Context) {
    msg.value = "重封装中…"
    // Any exception from the queued job ends up in onFailure, so the message always changes.
    runCatching {
        runQueued("音画同步偏移", info.displayName, ms.value + " ms") { progress ->
            val tmp = Exporter.tempFile(context, "sync_${System.currentTimeMillis()}.mp4")
            // A non-numeric offset such as "abc" becomes 0.
            Remuxer.extract(context, info.uri, tmp, true, true, audioOffsetMs = ms.value.toLongOrNull() ?: 0, onProgress = progress)
            // For example, "clip.mov" becomes "clip_sync.mp4", and a name with no dot is kept
            // whole.
            val saved = Exporter.save(context, tmp, info.displayName.substringBeforeLast('.') + "_sync.mp4", "video/mp4", ExportKind.VIDEO)
            Outcome(saved.toString(), "音轨偏移 ${ms.value} ms", saved.toString())
        }
    }.onSuccess { msg.value = "已完成，画面没重编码\n$it" }
        .onFailure { msg.value = "失败：${it.message}" }
}
