/*
 * Loads both picked screenshots and scales the bottom one to the top one's width. It joins them
 * with ImageOps.stitchVertical, saves the result as a PNG image export, and returns a summary of
 * size, overlap removed and file size.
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

import kotlin.math.roundToInt

suspend fun stitchImages(
    context: Context,
    top: MutableState<Uri?>,
    bottom: MutableState<Uri?>,
    progress: (Float) -> Unit
): Outcome<String> {
    // Both Uris must be set; otherwise !! throws, and the caller shows the failure text.
    val a = Pickers.load(context, top.value!!, 1440)
    progress(.35f)
    var b = Pickers.load(context, bottom.value!!, 1440)
    // Match the bottom image's width to the top one before stitching
    if (b.width != a.width) {
        // Keeps the aspect ratio: a 720×3000 bottom image under a 1440-wide top becomes 1440×6000.
        val h = (b.height.toFloat() * a.width / b.width).roundToInt()
        b = Bitmap.createScaledBitmap(b, a.width, h, true)
    }
    progress(.7f)
    val out = ImageOps.stitchVertical(a, b)
    val name = "青禾_长图_${System.currentTimeMillis()}.png"
    val file = Exporter.tempFile(context, name)
    // Its length is read back for the summary.
    FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = Exporter.save(context, file, name, "image/png", ExportKind.IMAGE)
    // Rows dropped by the stitch: heights of 3000 and 2800 that give 5000 mean 800px of overlap.
    val overlap = a.height + b.height - out.height
    val summary = "${out.width}×${out.height} · 接掉 ${overlap}px 重叠 · ${TimeFormat.bytes(file.length())}"
    return Outcome("$summary\n$uri", summary, uri.toString())
}
