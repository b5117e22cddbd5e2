/*
 * Turns the fractional quad into source pixels and warps that region to a rectangle. For nonzero
 * modes it then applies the whiteboard filter. The result is written as a PNG to a temp file and
 * saved through Exporter. scanRectifyJob wraps this so a queue can supply the progress callback.
 */
package com.calnenor.toolbox.tools.doc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import androidx.compose.ui.geometry.Offset
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import java.io.FileOutputStream

/**
 * Reports progress at 0.4, 0.7 and 0.9. The returned Outcome's first text appends the saved URI on
 * a second line, and its last field is that URI as a string.
 */
internal suspend fun docScanProcess(
    snapshot: List<Offset>,
    src: Bitmap,
    context: Context,
    modeIdx: MutableIntState,
    white: MutableFloatState,
    contrast: MutableFloatState,
    progress: (Float) -> Unit,
): Outcome<String> {
    // Scales fractions by the source size, so (0.5, 0.25) on a 2000×4000 bitmap becomes (1000,
    // 1000).
    val px = snapshot.map { PointF(it.x * src.width, it.y * src.height) }
    val size = ImageOps.quadSize(px)
    progress(0.4f)
    var out = ImageOps.perspective(src, px, size.first, size.second)
    progress(0.7f)
    // Index 1 passes gray = true; any other nonzero index passes false.
    if (modeIdx.intValue != 0) {
        out = ImageOps.whiteboard(out, white.floatValue, contrast.floatValue,
            gray = modeIdx.intValue == 1)
    }
    progress(0.9f)
    // The millisecond timestamp keeps file names distinct across saves.
    val outs = "糯叽_扫描_${System.currentTimeMillis()}.png"
    val f = Exporter.tempFile(context, outs)
    // PNG is lossless, so the quality value 100 has no effect on the output.
    FileOutputStream(f).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = Exporter.save(context, f, outs, "image/png", ExportKind.IMAGE)
    return Outcome("${out.width}×${out.height} · ${DocScanTools.modes[modeIdx.intValue]} · ${TimeFormat.bytes(f.length())}\n$uri",
        "${out.width}×${out.height} · ${DocScanTools.modes[modeIdx.intValue]} · ${TimeFormat.bytes(f.length())}", uri.toString())
}

/** 交给 runQueued 的矫正任务：拿到队列的进度回调后执行 [docScanProcess]。 */
internal fun scanRectifyJob(
    snapshot: List<Offset>,
    src: Bitmap,
    context: Context,
    modeIdx: MutableIntState,
    white: MutableFloatState,
    contrast: MutableFloatState,
): suspend ((Float) -> Unit) -> Outcome<String> =
    { progress -> docScanProcess(snapshot, src, context, modeIdx, white, contrast, progress) }
