/*
 * Grabs n frames of width w spread across the video, encodes them into a GIF in a temp file, then
 * saves it as an image export named after the source. Progress is reported at fixed points: 0.5,
 * 0.9 and 1.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.FrameGrabber
import com.calnenor.toolbox.media.GifEncoder
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import kotlin.ranges.coerceIn

suspend fun exportGifStrip(onProgress: (Float) -> Unit, ctx: Context, info: MediaInfo, n: Int, w: Int): Outcome<String> {
    val bmps = FrameGrabber.strip(ctx, info.uri, info.durationMs, n, w)
    onProgress(0.5f)
    // error throws IllegalStateException, so an empty strip stops the export before any temp file
    // is named.
    if (bmps.isEmpty()) error("取不到画面，这个文件可能不是视频")
    val out = Exporter.tempFile(ctx, "gif_${System.currentTimeMillis()}.gif")
    // frame delay in hundredths of a second, clamped to 2..60
    val r = GifEncoder.encode(bmps, (info.durationMs / n / 10).toInt().coerceIn(2, 60), w, out)
    onProgress(0.9f)
    val uri = Exporter.save(ctx, out, info.displayName.substringBeforeLast('.') + ".gif", "image/gif", ExportKind.IMAGE)
    onProgress(1f)
    // The result carries the saved URI and a summary of frame count, pixel size and formatted byte
    // size, all taken from the encoder's result.
    return Outcome(uri.toString(), r.frames.toString() + " 帧 · " + r.width + "×" + r.height + " · " + TimeFormat.bytes(r.bytes))
}
