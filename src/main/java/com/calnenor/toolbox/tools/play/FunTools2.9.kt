package com.calnenor.toolbox.tools.play

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/*
 * This file holds one section of the FunTools2 object: the QR-code plan type,
 * hex colour parsing, and the code that recolours a scanned QR bitmap.
 */
object FunTools2 {

    /** style: 0 实心方块 / 1 圆点 / 2 反色 */
    internal class QrPlan(
        val fg: Int,
        val bg: Int,
        val style: Int,
        val padCells: Int,
        val caption: String,
    )

    /** "#RRGGBB" 或 "#RGB" → 不透明颜色；格式不对返回 null */
    private fun parseHex(s: String): Int? {
        val h = s.trim().removePrefix("#")
        if (h.length != 6 && h.length != 3) return null
        /**
         * Three-digit form doubles each digit, e.g. "abc" becomes "aabbcc".
         */
        val full = if (h.length == 3) h.map { "$it$it" }.joinToString("") else h
        /**
         * Non-hex text gives null; the OR forces alpha to 0xFF so the colour is always opaque.
         */
        return full.toIntOrNull(16)?.let { it or 0xFF000000.toInt() }
    }

    internal fun restyle(src: Bitmap, plan: QrPlan): Bitmap {
        val module = detectModule(src)
        // Integer division drops any partial module at the right or bottom edge.
        val cols = if (module >= 2) src.width / module else 0
        val rows = if (module >= 2) src.height / module else 0
        // 认出了模块网格就按格重画，否则整张图逐像素换色
        val grid = module >= 2 && cols >= 21 && rows >= 21 && abs(cols - rows) <= 1
        val pad = plan.padCells.coerceIn(2, 8)
        // Without a grid, the cell is a 25th of the width, e.g. 500 px gives 20 px, and it sizes
        // only the margin and the caption.
        val cell = if (grid) module else max(1, src.width / 25)
        val codeW = if (grid) cols * cell else src.width
        val codeH = if (grid) rows * cell else src.height
        val quiet = cell * pad
        val captionH = if (plan.caption.isNotEmpty()) (cell * 2.6f).roundToInt().coerceAtLeast(24) else 0
        val outW = quiet * 2 + codeW
        val outH = quiet * 2 + codeH + captionH
        val out = Bitmap.createBitmap(outW.coerceAtLeast(1), outH.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Style 2 swaps foreground and background.
        val ink = if (plan.style == 2) plan.bg else plan.fg
        val paper = if (plan.style == 2) plan.fg else plan.bg
        canvas.drawColor(paper)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = ink
        if (grid) {
            val r = if (plan.style == 1) cell * 0.34f else 0f
            for (gy in 0 until rows) {
                for (gx in 0 until cols) {
                    // 取每格中心点的颜色
                    val sx = (gx * cell + cell / 2).coerceAtMost(src.width - 1)
                    val sy = (gy * cell + cell / 2).coerceAtMost(src.height - 1)
                    // A failed read is treated as black, so that cell is drawn as ink.
                    val sample = runCatching { src.getPixel(sx, sy) }.getOrDefault(0xFF000000.toInt())
                    if (isDark(sample)) {
                        val left = (quiet + gx * cell).toFloat()
                        val top = (quiet + gy * cell).toFloat()
                        if (r > 0f) {
                            val inset = 0.25f * r
                            canvas.drawRoundRect(
                                RectF(left + inset, top + inset, left + cell - inset, top + cell - inset),
                                r, r, paint
                            )
                        } else {
                            canvas.drawRect(left, top, left + cell, top + cell, paint)
                        }
                    }
                }
            }
        } else {
            val px = IntArray(src.width * src.height)
            src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
            for (i in px.indices) {
                px[i] = if (isDark(px[i])) ink else paper
            }
            val rep = Bitmap.createBitmap(px, src.width, src.height, Bitmap.Config.ARGB_8888)
            canvas.drawBitmap(
                rep, null, Rect(quiet, quiet, quiet + codeW, quiet + codeH),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
        }
        if (plan.caption.isNotEmpty()) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ink
                textAlign = Paint.Align.CENTER
                textSize = (cell * 1.5f).coerceIn(16f, 96f)
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }
            // Shifts the baseline so the text sits vertically centred in the caption band.
            val baseY = outH - captionH / 2f - (p.descent() + p.ascent()) / 2f
            // Captions longer than 28 characters are cut off.
            canvas.drawText(plan.caption.take(28), outW / 2f, baseY, p)
        }
        return out
    }

    /** 在三条横线上统计明暗游程长度，猜出模块边长；认不出返回 0 */
    private fun detectModule(src: Bitmap): Int {
        val runs = ArrayList<Int>()
        for (y in listOf(src.height / 3, src.height / 2, src.height * 2 / 3)) {
            var last = isDark(src.getPixel(0, y))
            var len = 1
            for (x in 1 until src.width) {
                val d = isDark(src.getPixel(x, y))
                if (d == last) {
                    len++
                } else {
                    runs.add(len)
                    len = 1
                    last = d
                }
            }
            runs.add(len)
        }
        if (runs.isEmpty()) return 0
        var best = 0
        var bestScore = -1
        for (cand in 2..max(2, src.width / 12)) {
            // Each candidate accepts runs within a third of its size, e.g. cand 9 gives tol 3 and
            // counts runs of 6 to 12 pixels.
            val tol = max(1, cand / 3)
            val score = runs.count { abs(it - cand) <= tol }
            // On a tied score the smaller candidate wins, so a run length that also fits a larger
            // size keeps the finer module.
            if (score > bestScore || (score == bestScore && cand < best)) {
                bestScore = score
                best = cand
            }
        }
        // Needs at least six runs near the chosen size and at least 21 modules across, the width
        // of the smallest QR grid; otherwise it returns 0 and the caller recolours pixel by pixel.
        return if (bestScore >= 6 && src.width / best >= 21) best else 0
    }

    /**
     * Only the red channel is tested: a pixel counts as dark when its red byte is below 128, so
     * alpha, green and blue are ignored.
     */
    private fun isDark(color: Int): Boolean = (color shr 16 and 0xff) < 128
}
