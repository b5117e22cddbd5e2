/*
 * Turns photo URIs into a silent MP4 slideshow with each photo held equally long: clamped user
 * settings feed VideoFx items and one scaling effect, VideoFx.export writes a temp file, and
 * Exporter.save stores it for the returned Outcome.
 */
package com.calnenor.toolbox.tools.video

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.media.VideoFx
import com.calnenor.toolbox.ui.Outcome

/** 多张照片拼成一段视频（静止画面，按设定时长换片） */
suspend fun slideshowExport(
    ctx: android.content.Context,
    perSec: MutableState<String>, width: MutableState<String>,
    uris: MutableState<List<Uri>>, onProgress: (Float) -> Unit,
): Outcome<String> {
    // Unparseable text falls back to 2.5 seconds per photo.
    val sec = perSec.value.toDoubleOrNull() ?: 2.5
    // 每张占用的微秒，限制在合理区间
    val ms = (sec * 1000000).toLong().coerceIn(300_000L, 30_000_000L)
    // Blank or non-numeric width means 1280; "4000" becomes 1920.
    val w = (width.value.toIntOrNull() ?: 1280).coerceIn(480, 1920)
    val out = Exporter.tempFile(ctx, "show_${System.currentTimeMillis()}.mp4")
    // Images past the 60th are left out.
    val items = uris.value.take(60).map { VideoFx.Item(it, imageDurationUs = ms) }
    // 按目标宽度缩放，高度取 16:9 并设下限
    val scale = VideoFx.scaleTo(w, VideoTools2.maxOf(w, 720), VideoTools2.maxOf(w * 9 / 16, 480))
    val effects = listOf(scale)

    val info = VideoFx.export(ctx,
        VideoFx.Request(
            items = items, videoEffects = effects,
            removeAudio = true, frameRate = 25
        ),
        out, onProgress)
    val uri = Exporter.save(ctx, out, "糯叽_幻灯片_${System.currentTimeMillis()}.mp4",
        "video/mp4", ExportKind.VIDEO)
    // The second field shows the encoded width×height and the clock-formatted duration from the
    // export result.
    return Outcome("$uri", "${info.width}×${info.height} · ${TimeFormat.clock(info.durationMs)}", "$uri")
}
