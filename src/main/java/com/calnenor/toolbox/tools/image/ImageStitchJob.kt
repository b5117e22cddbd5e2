/*
 * Builds a square-cell grid collage from picked images and saves it as a PNG. ImageStitchJob reads
 * the screen's Compose state, runs stitchBitmaps through runQueued and writes either the result or
 * the exception message back into msg. stitchBitmaps sizes one bitmap for the whole grid, fills it
 * with the background colour, draws each image into its cell and saves the bitmap.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.CoroutineScope

internal data class ImageStitchJob(
    private val uris: MutableState<List<Uri>>,
    private val cols: MutableIntState,
    private val cell: MutableIntState,
    private val context: Context,
    private val bg: MutableState<String>,
    private val gap: MutableIntState,
    private val msg: MutableState<String>,
) {
    // Queues the stitch job and reports its result or failure through msg.
    suspend fun stitch(scope: CoroutineScope) {
        // An exception that escapes runQueued is caught here and shown through msg as a failure
        // text.
        runCatching {
            val inputText = "${ImageTools2Ui.readUris(uris).size} 张"
            val meta = "${ImageTools2Ui.readCols(cols)} 列 · ${ImageTools2Ui.readCell(cell)}px"
            runQueued("拼图", inputText, meta) {
                stitchBitmaps(context, ImageTools2Ui.readUris(uris), cellPx = cell.intValue, bgHex = bg.value, cols = cols.intValue, gapPx = gap.intValue)
            }
        }.onSuccess { ImageTools2Ui.setMessage(msg, "已拼好\n$it") }
            .onFailure { ImageTools2Ui.setMessage(msg, "失败：${it.message}") }
    }
}

/** 拼图界面状态的读写。 */
internal object ImageTools2Ui {
    fun readUris(uris: MutableState<List<Uri>>): List<Uri> = uris.value
    fun readCols(cols: MutableIntState): Int = cols.intValue
    fun readCell(cell: MutableIntState): Int = cell.intValue
    fun setMessage(msg: MutableState<String>, text: String) { msg.value = text }
}

/**
 * 宫格拼图出图：每张图居中裁成方形铺满一格，按 [cols] 列排开，缝隙与空格露出 [bgHex] 底色，
 * 存 PNG 导出。
 */
internal fun stitchBitmaps(context: Context, uris: List<Uri>, cellPx: Int, bgHex: String, cols: Int, gapPx: Int): Outcome<String> {
    val col = cols.coerceAtLeast(1)
    // This is ceiling division: 5 images in 2 columns give 3 rows, and the unused last cell shows
    // the background.
    val rows = (uris.size + col - 1) / col
    // Gaps lie only between cells: 2 columns of 300px with a 10px gap give 610px, and 3 rows give
    // 920px.
    val w = col * cellPx + (col - 1) * gapPx
    val h = rows * cellPx + (rows - 1) * gapPx
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // A bgHex that Color.parseColor rejects falls back to white.
    canvas.drawColor(runCatching { Color.parseColor(bgHex) }.getOrDefault(Color.WHITE))
    uris.forEachIndexed { i, u ->
        val x = i % col * (cellPx + gapPx); val y = i / col * (cellPx + gapPx)
        val src = ImageOps.cropAspect(Pickers.load(context, u, cellPx * 2), 1f, 1f)
        // A null source rect scales the whole cropped bitmap into the cell, and the filter flag
        // smooths that scaling.
        canvas.drawBitmap(src, null, Rect(x, y, x + cellPx, y + cellPx), Paint(Paint.FILTER_BITMAP_FLAG))
    }
    // The millisecond timestamp makes the file name change from one export to the next.
    val uri = Pickers.saveBitmap(context, out, "拼图_${System.currentTimeMillis()}.png")
    val line = "${w}×${h} · ${uris.size} 张"
    return Outcome("$line\n$uri", line, uri.toString())
}
