/*
 * Composes the doodle into a bitmap and saves it: strokes stored as 0..1 coordinates are scaled
 * onto a copy of the base image or onto a blank 1080×1440 canvas, and the optional label is drawn
 * near the bottom-left. The PNG is then exported, and a summary of size, stroke count and file
 * size is returned. Progress is reported once, at 0.85, before encoding.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome

internal suspend fun renderDoodle(
    context: Context,
    strokes: MutableState<List<ImageTools2.PenStroke>>,
    base: MutableState<Bitmap?>,
    labelPlaced: MutableState<Boolean>,
    palette: List<Int>,
    colorIdx: MutableIntState,
    label: MutableState<String>,
    progress: (Float) -> Unit,
    ): Outcome<String> {
    val src = baseOf(base)
    // The copy is mutable, so drawing never alters the bitmap held in base.
    val bmp = src?.copy(Bitmap.Config.ARGB_8888, true)
        ?: Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    for (s in strokes.value) {
        // Single-point strokes are skipped, matching the drag handler, which only keeps strokes of
        // two or more points.
        if (s.points.size < 2) continue
        val path = Path().apply {
            moveTo(s.points.first().first * bmp.width, s.points.first().second * bmp.height)
            s.points.drop(1).forEach { lineTo(it.first * bmp.width, it.second * bmp.height) }
        }
        paint.color = s.color
        // Width scales with the bitmap width, e.g. a ratio of 0.01 on a 1080-wide canvas gives
        // 10.8 px.
        paint.strokeWidth = s.widthRatio * bmp.width
        canvas.drawPath(path, paint)
    }
    if (labelPlacedOf(labelPlaced)) {
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Text height is 6% of the image height, 86.4 px on the blank 1440-tall canvas; the
            // label uses the currently selected palette color.
            textSize = bmp.height * 0.060f
            color = palette[colorIndexOf(colorIdx)]
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(6f, 0f, 3f, Color.argb(170, 0, 0, 0))
        }
        canvas.drawText(labelOf(label), bmp.width * 0.05f, bmp.height * 0.92f, tp)
    }
    progress(0.85f)
    val name = "青柚_涂鸦_${System.currentTimeMillis()}.png"
    val file = Exporter.tempFile(context, name)
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = Exporter.save(context, file, name, "image/png", kind = ExportKind.IMAGE)
    val offlineLabel = "${bmp.width}×${bmp.height} · ${strokes.value.size} 笔 · ${TimeFormat.bytes(file.length())}"
    return Outcome("$offlineLabel\n$uri", offlineLabel, uri.toString())
}

internal fun baseOf(base: MutableState<Bitmap?>): Bitmap? = base.value
internal fun labelPlacedOf(labelPlaced: MutableState<Boolean>): Boolean = labelPlaced.value
internal fun labelOf(label: MutableState<String>): String = label.value
