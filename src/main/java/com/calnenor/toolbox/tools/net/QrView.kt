/*
 * Generates a QR code image for the typed text, saves it through Exporter, and reports its size
 * and URI. The action fetches PNG bytes from Sources and writes them to a temp file. Only then is
 * that file handed to Exporter.save, so the write must come first.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.net.Sources
import com.calnenor.toolbox.ui.AsyncAction
import com.calnenor.toolbox.ui.Field

@Composable
fun QrView() = Column {
    val ctx = LocalContext.current
    val text = remember { mutableStateOf("https://") }
    Field("内容", text.value, { text.value = it }, singleLine = false)
    AsyncAction("生成二维码图片") {
        val bytes = Sources.qrPngBytes(text.value)
        // The millisecond timestamp keeps each export's file name distinct, so repeated taps do
        // not overwrite one another.
        val tmp = Exporter.tempFile(ctx, "qr_${System.currentTimeMillis()}.png")
        tmp.writeBytes(bytes)
        // The returned uri is shown on the second result line. The KB figure uses integer
        // division: 1500 bytes shows as 1 KB, and anything under 1024 bytes shows as 0 KB.
        val uri = Exporter.save(ctx, tmp, tmp.name, "image/png", ExportKind.IMAGE)
        "已生成 ${bytes.size / 1024} KB 图片\n$uri"
    }
}
