/*
 * Builds a keyframe contact sheet from a video in two independent steps. keyframeTimes walks the
 * samples of the first video track with MediaExtractor and collects the timestamps of sync samples
 * in milliseconds. contactSheet draws caller-supplied thumbnails into a grid with a clock label
 * under each one. The methods share no state: the caller renders thumbnails for the returned times
 * and passes both lists to contactSheet, matched by index.
 */
package com.calnenor.toolbox.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 关键帧联系表 — 用 [MediaExtractor] 枚举 sync 帧时间,再把缩略图拼成一张联系表。
 * 不解码全片,只按关键帧切分,粒度由源文件决定。
 */
object KeyFrames {

    /** 枚举视频所有关键帧时间(ms),按读取顺序。出错时返回已收集的部分。 */
    fun keyframeTimes(context: Context, uri: Uri): List<Long> {
        val ex = MediaExtractor()
        val out = ArrayList<Long>()
        try {
            // A null descriptor from the resolver makes !! throw, and the catch then returns an
            // empty list.
            context.contentResolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                ex.setDataSource(pfd.fileDescriptor)
            }
            // Only the first track whose MIME type starts with video/ is used; a file without one
            // returns the empty list.
            val track = (0 until ex.trackCount).firstOrNull {
                (ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME) ?: "").startsWith("video/")
            } ?: return out
            ex.selectTrack(track)
            var n = 0
            // The counter caps the walk at two million samples, so a stream that never reports its
            // end still terminates.
            while (n++ < 2_000_000) {
                // A negative sampleFlags value means no more samples; flags and time need no
                // sample data read.
                if (ex.sampleFlags < 0) break
                if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                    // sampleTime is in microseconds; dividing by 1000 gives milliseconds, and
                    // negative timestamps are clamped to 0.
                    out += (ex.sampleTime / 1000L).coerceAtLeast(0)
                }
                ex.advance()
            }
        } catch (e: Exception) {
            // 读取失败:保留已收集的时间点
        } finally {
            // A failure in release is swallowed so the collected list is still returned.
            runCatching { ex.release() }
        }
        return out
    }

    /** 把一组帧缩略图 + 时间戳拼成联系表位图。[columns] 列,每格宽 [thumbWidth](限制在 64..640)。 */
    fun contactSheet(
        thumbs: List<Bitmap>,
        timesMs: List<Long>,
        thumbWidth: Int = 320,
        columns: Int = 4,
    ): Bitmap {
        // An empty list yields a 1x1 placeholder, because createBitmap rejects a zero size.
        if (thumbs.isEmpty()) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Every cell uses the aspect ratio of the first thumbnail; drawBitmap stretches any
        // thumbnail of another shape to fill that cell.
        val ratio = thumbs.first().let { it.height.toFloat() / max(1, it.width) }
        val cellW = thumbWidth.coerceIn(64, 640)
        val cellH = (cellW * ratio).roundToInt().coerceAtLeast(24)
        val labelH = (cellH * 0.16f).roundToInt().coerceAtLeast(14)
        val rows = ceil(thumbs.size / columns.toFloat()).toInt()
        val gap = 6

        // Example: ten 1280x720 thumbnails at the defaults give cellH 180, labelH 29 and 3 rows,
        // so the sheet is 4*320+5*6 = 1310 by 3*209+4*6 = 651 pixels.
        val width = columns * cellW + (columns + 1) * gap
        val height = rows * (cellH + labelH) + (rows + 1) * gap
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(24, 24, 26))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(235, 235, 245)
            textSize = (labelH * 0.78f).coerceAtLeast(10f)
        }

        thumbs.forEachIndexed { i, t ->
            val r = i / columns
            val c = i % columns
            val x = gap + c * (cellW + gap)
            val y = gap + r * (cellH + labelH + gap)
            canvas.drawBitmap(t, null, Rect(x, y, x + cellW, y + cellH), paint)
            // A missing timestamp falls back to 0, so extra thumbnails still get a label.
            val ms = timesMs.getOrElse(i) { 0L }
            canvas.drawText(TimeFormat.clock(ms), x + 6f, y + cellH + labelH * 0.8f, label)
        }
        return bmp
    }
}
