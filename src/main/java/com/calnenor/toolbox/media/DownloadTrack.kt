/*
 * Downloads one track, streaming byte progress into MusicPlayer's download fields, then resets the
 * progress and reports the saved location or the failure reason in both the status text and a
 * notice.
 */
package com.calnenor.toolbox.media

import android.content.Context
import com.calnenor.toolbox.core.Notice
import com.calnenor.toolbox.net.MusicTrack

suspend fun downloadTrack(app: Context, track: MusicTrack) {
    // With an unknown total of 0 or less, the bar keeps its last value and the text shows only the
    // bytes so far; 512 of 2048 bytes gives 0.25.
    val r = MusicPlayer.downloadOnce(app, track) { done, total ->
        MusicPlayer.downloadProgress = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f)
        else MusicPlayer.downloadProgress
        MusicPlayer.downloadText = "下载中 ${TimeFormat.bytes(done)}" +
            if (total > 0) " / ${TimeFormat.bytes(total)}" else ""
    }
    // -1 marks that no download is running.
    MusicPlayer.downloadProgress = -1f
    if (r.uri != null) {
        MusicPlayer.downloadText =
            "已存到 ${r.where.hint}\n${r.name} · ${TimeFormat.bytes(r.bytes)}"
        Notice.show("下载完成", "${r.name} · ${TimeFormat.bytes(r.bytes)}\n存在 ${r.where.hint}",
            uri = r.uri, kind = Notice.Kind.OK, ms = 9000)
    } else {
        MusicPlayer.downloadText = r.reason
        Notice.show("下载没成功", r.reason, kind = Notice.Kind.FAIL)
    }
}
