/*
 * Builds one PNG contact sheet from a video's keyframes. It samples up to a user-set number of
 * keyframe times, grabs a thumbnail at each, lays them into one image, saves it, and writes either
 * the saved location or the error into msg.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.FrameGrabber
import com.calnenor.toolbox.media.KeyFrames
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.exportKeyframeSheet(
    info: MediaInfo,
    context: Context,
    maxCount: MutableState<String>,
    msg: MutableState<String>
) {
    // Any throw inside, including the error calls below, becomes a failure whose message goes to
    // msg.
    runCatching {
        runQueued("关键帧缩略图", info.displayName, "抓 I 帧") { progress ->
            val times = KeyFrames.keyframeTimes(context, info.uri)
            if (times.isEmpty()) error("这个文件没标出关键帧")
            // Unparsable text falls back to 24, then is clamped, so "100" becomes 60.
            val n = (maxCount.value.toIntOrNull() ?: 24).coerceIn(4, 60)
            // Spread the picks evenly over all keyframes, at most n of them
            val step = VideoTools2.maxOf(1, (times.size + n - 1) / n)
            val picked = times.filterIndexed { i, _ -> i % step == 0 }.take(n)
            // Frames that fail to grab are dropped, so thumbs can be shorter than picked.
            val thumbs = picked.mapIndexed { idx, t ->
                progress(idx.toFloat() / picked.size)
                FrameGrabber.grab(context, info.uri, t, 360)
            }.filterNotNull()
            if (thumbs.isEmpty()) error("一帧都没取到，可能不是可解码的视频")
            // The first thumbnail's width sets the cell width.
            val sheet = KeyFrames.contactSheet(thumbs, picked, thumbs.first().width)
            val name = info.displayName.substringBeforeLast('.') + "_关键帧.png"
            val f = Exporter.tempFile(context, name)
            // Quality 100 has no effect on PNG.
            FileOutputStream(f).use { sheet.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val u = Exporter.save(context, f, name, "image/png", ExportKind.IMAGE)
            Outcome(
                u.toString(),
                "${thumbs.size}/${times.size} 个关键帧 · ${sheet.width}×${sheet.height}",
                u.toString()
            )
        }
    }.onSuccess { msg.value = "已导出联络表\n$it" }
        .onFailure { msg.value = "失败：${it.message}" }
}
