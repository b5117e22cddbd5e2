/*
 * Exports a bitmap as a PNG inside a queued task labelled with the chosen format and a short text
 * excerpt. The bitmap is written to a temp file and saved through Exporter, and a size summary
 * plus the saved uri make up the task's Outcome. Success or failure ends up as text in msg.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.Codes
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued
import java.io.FileOutputStream

private suspend fun exportBarcodePng(
    kind: MutableIntState,
    content: MutableState<String>,
    context: Context,
    bitmap: Bitmap,
    msg: MutableState<String?>,
) {
    // An exception thrown inside the queued block, such as one from compress or save, is turned
    // into a failure result here rather than propagating.
    val result = runCatching {
        runQueued(
            "条形码",
            "${Codes.formats[kind.intValue]} · ${content.value.take(18)}",
            "导出 PNG",
        ) { progress ->
            progress(0.5f)
            // The current time in milliseconds gives each export its own file name.
            val name = "糯叽_条码_${System.currentTimeMillis()}.png"
            val tempFile = Exporter.tempFile(context, name)
            // use closes the stream before save reads the file, so its length is final when it is
            // measured below.
            FileOutputStream(tempFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            val uri = Exporter.save(context, tempFile, name, "image/png", ExportKind.IMAGE)
            val display = "${bitmap.width}×${bitmap.height} · ${TimeFormat.bytes(tempFile.length())}"
            Outcome(display + "\n" + uri, display, uri.toString())
        }
    }
    result.onSuccess { msg.value = "已导出\n$it" }
    result.onFailure { msg.value = "失败：${it.message}" }
}
