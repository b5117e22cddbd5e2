package com.calnenor.toolbox.tools.video

import android.content.Context
import android.graphics.Bitmap
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.GifDecoder
import com.calnenor.toolbox.media.KeyFrames
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.ui.Outcome
import java.io.FileOutputStream

/** 把 GIF 的全部帧拼成一张联络表图，存成 PNG 导出。 */
suspend fun frameSheet(context: Context, info: MediaInfo, progress: (Float) -> Unit): Outcome<String> {
    val bytes = context.contentResolver.openInputStream(info.uri)?.use { it.readBytes() }
        ?: error("读不到这个文件")

    // 本地解 GIF，解码进度交给 progress
    val frames = GifDecoder.decode(bytes) { progress(it.toFloat()) }
    // Throwing here also guarantees the frames.first() calls below have a frame to read.
    if (frames.isEmpty()) error("解不出帧：可能是 APNG 或这个 GIF 的变体系统不认")

    val bitmaps = frames.map { it.bitmap }
    // runningFold yields one more entry than there are frames: cumulative start times in
    // milliseconds, so delays of 100000 and 50000 µs give [0, 100, 150], truncating each delay
    // separately.
    val delays = frames.runningFold(0L) { t, f -> t + f.delayUs / 1000 }

    val sheet: Bitmap = KeyFrames.contactSheet(bitmaps, delays, frames.first().bitmap.width)
    // For "clip.gif" with 12 frames this gives "clip_12帧.png"; a name without a dot is kept whole.
    val outName = info.displayName.substringBeforeLast('.') + "_${frames.size}帧.png"
    val out = Exporter.tempFile(context, outName)
    FileOutputStream(out).use { sheet.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = Exporter.save(context, out, outName, "image/png", ExportKind.IMAGE)

    // The total is summed in microseconds as doubles, so it avoids the per-frame truncation used
    // for the offsets: 150000 µs shows as 0.15.
    val totalDuration = frames.sumOf { it.delayUs.toDouble() } / 1_000_000.0
    val summary = "${frames.size} 帧 · ${frames.first().bitmap.width}×${frames.first().bitmap.height} " +
        "· 总时长 ${"%.2f".format(totalDuration)} 秒"

    return Outcome(uri.toString(), summary, uri.toString())
}
