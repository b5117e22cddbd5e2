/*
 * Opens a video with MediaMetadataRetriever, takes one frame at a time point or n evenly spaced
 * frames, and shrinks each so its long side or its width fits a limit. open owns the retriever for
 * one block: any exception, including a failed setDataSource, turns into null, and the retriever
 * is released either way. strip asks for the middle of each of n equal segments, so a 10000 ms
 * clip with n of 4 samples 1250, 3750, 6250 and 8750 ms.
 */
package com.calnenor.toolbox.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 按时间点从视频里取画面（MediaMetadataRetriever），再缩到要的尺寸。
 * 只缩不放；文件打不开或那一帧取不到时给 null / 跳过。
 */
object FrameGrabber {

    /** 取 [timeMs] 处最近的一帧，长边缩到 [edge] 以内。 */
    fun grab(context: Context, uri: Uri, timeMs: Long, edge: Int): Bitmap? =
        open(context, uri) { frame(it, timeMs, edge, byWidth = false) }

    /** 全片均匀取 [n] 帧（每段的中点），宽缩到 [width] 以内；取不到的帧跳过。 */
    fun strip(context: Context, uri: Uri, durationMs: Long, n: Int, width: Int): List<Bitmap> =
        open(context, uri) { mmr ->
            (0 until n).mapNotNull { i -> frame(mmr, durationMs * (2 * i + 1) / (2 * n), width, byWidth = true) }
        } ?: emptyList()

    private fun <T> open(context: Context, uri: Uri, block: (MediaMetadataRetriever) -> T): T? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(context, uri)
            block(mmr)
        } catch (e: Exception) {
            null
        } finally {
            // Release runs on both success and failure; it is wrapped so a failing release cannot
            // replace the block's result.
            runCatching { mmr.release() }
        }
    }

    private fun frame(mmr: MediaMetadataRetriever, timeMs: Long, size: Int, byWidth: Boolean): Bitmap? {
        // getFrameAtTime takes microseconds, hence the factor of 1000; OPTION_CLOSEST asks for the
        // frame nearest the time rather than the nearest sync frame.
        val raw = mmr.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST) ?: return null
        val side = if (byWidth) raw.width else max(raw.width, raw.height)
        // A size of 0 or less means no limit. Example: a 1920×1080 frame limited to width 480
        // gives k 0.25 and a 480×270 result.
        if (size <= 0 || side <= size) return raw
        val k = size.toFloat() / side
        // Each side keeps at least one pixel, and the full-size frame is recycled only when
        // scaling produced a different bitmap.
        return Bitmap.createScaledBitmap(raw, max(1, (raw.width * k).roundToInt()), max(1, (raw.height * k).roundToInt()), true)
            .also { if (it !== raw) raw.recycle() }
    }
}
