/*
 * Grabs one video frame at a chosen point, writes it to a temp PNG, then saves it through
 * Exporter, reporting each step in msg.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.FrameGrabber
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 导出帧：用户拖好时间点和像素档位，直接从原视频抽帧导出 PNG
suspend fun exportFrame(i: MediaInfo, context: Context, msg: MutableState<String>, fraction: MutableFloatState, edge: MutableState<String>) {
    // The frame time is a fraction of the duration; for example, 60000 ms at 0.25 gives 15000 ms.
    msg.value = "取帧中…"; val t = (i.durationMs * fraction.floatValue).toLong()
    // Edge text that isn't an integer falls back to 1080.
    val bmp = withContext(Dispatchers.IO) { FrameGrabber.grab(context, i.uri, t, edge.value.toIntOrNull() ?: 1080) }
    if (bmp == null) { msg.value = "取不到这一帧，换个时间点再试"; return }
    val out = Exporter.tempFile(context, "frame_${t}ms.png")
    // PNG is lossless, so the quality value 100 has no effect.
    withContext(Dispatchers.IO) { out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    // Colons and dots in the clock text become dashes and underscores in the saved name.
    val uri = withContext(Dispatchers.IO) { Exporter.save(context, out, "示例_帧_${TimeFormat.clock(t).replace(":", "-").replace(".", "_")}.png", "image/png", ExportKind.IMAGE) }
    msg.value = "已导出 ${bmp.width}×${bmp.height} PNG\n$uri"
}
