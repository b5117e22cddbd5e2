/*
 * Builds one grid image from several picked pictures and saves it as a JPEG. CollageBody keeps the
 * picks and the column, cell, gap and background settings in state. The export button computes the
 * canvas size, then on the IO dispatcher fills the background and draws each image's centred
 * square into its cell in reading order. ImageCtx decodes each Uri through Pickers.load and writes
 * the result through Exporter, while msg reports queued, saved or failed.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.ui.InfoRow
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMultiImagePicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 宫格拼图：多张图按列数排成一张，格子边长、缝隙可调。 */
@Composable
fun CollageBody() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // The defaults give a 3-column grid of 420-pixel cells with 12-pixel gaps on a white
    // background.
    var cols by remember { mutableIntStateOf(3) }
    var cell by remember { mutableIntStateOf(420) }
    var gap by remember { mutableIntStateOf(12) }
    var bg by remember { mutableStateOf("白") }
    var msg by remember { mutableStateOf("") }
    // A new pick replaces the whole list instead of adding to it.
    val pick = rememberMultiImagePicker { uris = it }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        GroupCard {
            PickerRow("选择图片", uris.size, pick)
            if (uris.isNotEmpty()) {
                // AdjusterRow lets cols reach 0, which the export handles by coercing the count to
                // at least 1.
                AdjusterRow("列数", cols) { cols = it }
                AdjusterRow("格大小", cell) { cell = it }
                AdjusterRow("间距", gap) { gap = it }
                InfoRow("背景", bg)
            }
        }
        if (uris.isNotEmpty()) {
            // Disabled while msg starts with the queued text, so a second tap cannot start a
            // parallel export.
            PrimaryButton("拼好并导出", enabled = !msg.startsWith("排队")) {
                msg = "排队中…"
                scope.launch {
                    try {
                        val ctx = ImageCtx(context)
                        // Guards against a zero column count when computing the row count
                        val col = cols.coerceAtLeast(1)
                        // Ceiling division: 7 images in 3 columns gives 3 rows.
                        val rows = (uris.size + col - 1) / col
                        // Gaps only sit between cells, so 3 columns of 420 with gap 12 give 3*420
                        // + 2*12 = 1284 pixels.
                        val w = col * cell + (col - 1) * gap
                        // Seven images in 3 columns of 420 with gap 12 give a canvas of 1284 by
                        // 1284.
                        val h = rows * cell + (rows - 1) * gap
                        // Bitmap allocation, decoding and drawing run on the IO dispatcher, and
                        // msg is only set after switching back.
                        val result = withContext(Dispatchers.IO) {
                            // createBitmap rejects a zero width or height, as with cell 0, and
                            // that exception reaches the catch below.
                            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(out)
                            // Fills the whole canvas first so gaps and empty trailing cells show
                            // the background colour.
                            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply { color = parseColor(bg) })
                            uris.forEachIndexed { i, uri ->
                                val c = i % col; val r = i / col
                                // Image i lands at row i / col, column i % col, each step being
                                // one cell plus one gap.
                                val x = c * (cell + gap); val y = r * (cell + gap)
                                // Each image is requested at the long side of the whole canvas,
                                // not of one cell, and drawBitmap then scales it down into the
                                // cell.
                                val src = ctx.loadScaled(uri, w, h)
                                // The source rect is the image's centred square, so a 4:3 photo is
                                // cropped to fill the square cell.
                                val side = minOf(src.width, src.height)
                                // A 4000 by 3000 photo gives side 3000 and a source rect from
                                // 500,0 to 3500,3000.
                                canvas.drawBitmap(src, Rect((src.width - side) / 2, (src.height - side) / 2,
                                    (src.width + side) / 2, (src.height + side) / 2), Rect(x, y, x + cell, y + cell), null)
                            }
                            out
                        }
                        // Encoding and saving run outside the IO block, on the scope's own
                        // dispatcher.
                        ctx.saveImage(result, "grid-${System.currentTimeMillis()}.jpg")
                        // Setting msg here or in the catch replaces the queued text, which enables
                        // the button again.
                        msg = "已保存到手机「好用工具箱」文件夹。"
                    } catch (e: Exception) {
                        // A null exception message falls back to asking the user to retry.
                        msg = "处理失败：${e.message ?: "请重试"}"
                    }
                }
            }
        }
        if (msg.isNotEmpty()) ResultBox(msg)
    }
}

/** 选图入口：显示已选张数，点一下打开多选。 */
@Composable
private fun PickerRow(label: String, count: Int, pick: () -> Unit) {
    SettingRow(title = label, value = if (count == 0) "还没选" else "已选 $count 张", onClick = pick)
}

/** 数值加减行：100 以上一次 ±20，否则 ±1，不小于 0。 */
@Composable
private fun AdjusterRow(label: String, value: Int, onChange: (Int) -> Unit) {
    // The step follows the current value: from 100 a tap goes up to 120 or down to 80, and from 80
    // each tap moves by 1.
    val step = if (value >= 100) 20 else 1
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = tokens().label)
        // Only a lower bound of 0 is enforced here. No upper limit applies.
        TextButton(onClick = { onChange((value - step).coerceAtLeast(0)) }) { Text("−") }
        Text("$value", color = tokens().secondaryLabel)
        TextButton(onClick = { onChange(value + step) }) { Text("+") }
    }
}

/** 拼图用的读图与导出。 */
private class ImageCtx(private val context: Context) {
    /** 按目标画布的长边解码，够格子用就行。 */
    fun loadScaled(uri: Uri, w: Int, h: Int): Bitmap = Pickers.load(context, uri, maxOf(w, h))

    /**
     * Compresses the bitmap to a temp file at JPEG quality 92, then hands it to Exporter.save as
     * image/jpeg and returns the Uri that save gives back.
     */
    fun saveImage(bmp: Bitmap, name: String): Uri {
        val file = Exporter.tempFile(context, name)
        // use closes the stream even if compress throws.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return Exporter.save(context, file, name, "image/jpeg", ExportKind.IMAGE)
    }
}

/** 背景色名：白、黑，其余按 #RRGGBB 解析，解析不了按白。 */
private fun parseColor(name: String): Int = when (name) {
    "白" -> Color.WHITE
    "黑" -> Color.BLACK
    else -> runCatching { Color.parseColor(name) }.getOrDefault(Color.WHITE)
}
