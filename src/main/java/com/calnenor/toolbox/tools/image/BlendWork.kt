/*
 * Averages up to four picked images under the chosen mode, stores the PNG through a temp file and
 * reports its size and save result.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import java.io.FileOutputStream

internal suspend fun blendWork(
    context: Context, uris: MutableState<List<Uri>>, mode: MutableState<String>,
    progress: (Float) -> Unit): Outcome<String> {
    // Progress divides by all URIs plus two, so four images report 0, 1/6, 2/6, 3/6 before 0.75.
    val sources = uris.value.take(4).mapIndexed { i, u ->
        progress(i / (uris.value.size + 2f)); Pickers.load(context, u, 1600)
    }
    progress(0.75f)
    val bmp = ImageOps.blendAverage(sources, mode.value)
    val fname = "糯叽_混合_${System.currentTimeMillis()}.png"
    val tmp = Exporter.tempFile(context, fname)
    // use closes the stream so the PNG is complete before saving and measuring.
    FileOutputStream(tmp).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val out = Exporter.save(context, tmp, fname, "image/png", ExportKind.IMAGE)
    val line = "${bmp.width}×${bmp.height} · ${TimeFormat.bytes(tmp.length())}";
    return Outcome("$line\n$out", line, out.toString())
}
