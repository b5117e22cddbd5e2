/*
 * Bitmap filters built on two paths: per-pixel work on an ARGB IntArray read by pixels and written
 * back by fromPixels, and Canvas drawing through a ColorMatrix, Matrix or Paint. Shared helpers do
 * the plumbing: argb clamps channels while packing, mapLut applies one 256-entry table to each
 * colour channel, and boxBlur gives the blurred copy that heal, beauty and sharpen blend against.
 * Document scanning chains several of them: pageCorners guesses the page quad, quadSize or
 * docOutputSize sizes the output, perspective or warpPerspective straightens it, and processDoc
 * runs whiteboard and levels over the result. No state is kept between calls.
 */
package com.calnenor.toolbox.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 位图处理。纯 Kotlin + android.graphics，全部在本机跑。
 *
 * 每个函数都返回新位图，不改入参；调用方自己决定存成什么格式。
 */
object ImageOps {

    /**
     * Row-major ARGB with index y*w+x; using b.width as the stride keeps rows packed with no gaps.
     */
    private fun pixels(b: Bitmap): IntArray =
        IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    private fun fromPixels(px: IntArray, w: Int, h: Int): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(px, 0, w, 0, 0, w, h) }

    /**
     * Every channel is clamped to 0..255 before packing, so callers can pass raw averages or
     * overshooting results. Example: argb(255, 300, -5, 10) packs as 255, 255, 0, 10.
     */
    private fun argb(a: Int, r: Int, g: Int, b: Int) =
        (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /** 三个通道共用一张 256 项查表，透明度不动。 */
    private fun mapLut(b: Bitmap, lut: IntArray): Bitmap {
        val px = pixels(b)
        for (i in px.indices) {
            val c = px[i]
            // The alpha byte is kept as is; only red, green and blue go through the table.
            px[i] = (c and 0xFF000000.toInt()) or (lut[c shr 16 and 0xFF] shl 16) or
                (lut[c shr 8 and 0xFF] shl 8) or lut[c and 0xFF]
        }
        return fromPixels(px, b.width, b.height)
    }

    /** 可分离的方框模糊（水平一遍、竖直一遍），半径按像素。 */
    private fun boxBlur(px: IntArray, w: Int, h: Int, radius: Int): IntArray {
        // A radius under 1 returns a copy so callers may always write into the result without
        // touching their input.
        if (radius < 1) return px.copyOf()
        val tmp = IntArray(px.size)
        val out = IntArray(px.size)
        // Running-sum blur along one line: the window is primed over -radius..radius with edge
        // pixels repeated, then slid one pixel per step by adding the pixel entering and
        // subtracting the one leaving. at maps (line, position) to an array index, so the same
        // code walks rows and columns.
        fun pass(src: IntArray, dst: IntArray, len: Int, lines: Int, at: (line: Int, i: Int) -> Int) {
            for (line in 0 until lines) {
                var a = 0; var r = 0; var g = 0; var bl = 0
                for (k in -radius..radius) {
                    val c = src[at(line, k.coerceIn(0, len - 1))]
                    a += c ushr 24; r += c shr 16 and 0xFF; g += c shr 8 and 0xFF; bl += c and 0xFF
                }
                // The divisor stays 2r+1 at the edges because clamped reads repeat the edge pixel.
                // Example: radius 1 over 10, 20, 30 gives a first output of (10+10+20)/3 = 13.
                val n = 2 * radius + 1
                for (i in 0 until len) {
                    dst[at(line, i)] = argb(a / n, r / n, g / n, bl / n)
                    val cOut = src[at(line, (i - radius).coerceIn(0, len - 1))]
                    val cIn = src[at(line, (i + radius + 1).coerceIn(0, len - 1))]
                    a += (cIn ushr 24) - (cOut ushr 24)
                    r += (cIn shr 16 and 0xFF) - (cOut shr 16 and 0xFF)
                    g += (cIn shr 8 and 0xFF) - (cOut shr 8 and 0xFF)
                    bl += (cIn and 0xFF) - (cOut and 0xFF)
                }
            }
        }
        // Horizontal pass into tmp, then vertical pass from tmp into out; in the second lambda the
        // line is x and the position is y.
        pass(px, tmp, w, h) { y, x -> y * w + x }
        pass(tmp, out, h, w) { x, y -> y * w + x }
        return out
    }

    // ================= 色彩 =================

    /**
     * 亮度 -1~1、对比度 0~3（1 不变）、饱和度 0~2（1 不变）、色相 -180~180 度、色温 -1~1（正值偏暖）。
     */
    fun adjust(
        b: Bitmap, brightness: Float = 0f, contrast: Float = 1f, saturation: Float = 1f,
        hue: Float = 0f, warmth: Float = 0f,
    ): Bitmap {
        // setSaturation replaces the whole matrix, so it must come first and every other step is
        // appended after it with postConcat.
        val cm = ColorMatrix().apply { setSaturation(saturation) }
        if (hue != 0f) {
            // 绕灰轴旋转色相（亮度权重 0.213/0.715/0.072）
            val rad = Math.toRadians(hue.toDouble())
            val c = cos(rad).toFloat(); val s = sin(rad).toFloat()
            cm.postConcat(ColorMatrix(floatArrayOf(
                .213f + c * .787f - s * .213f, .715f - c * .715f - s * .715f, .072f - c * .072f + s * .928f, 0f, 0f,
                .213f - c * .213f + s * .143f, .715f + c * .285f + s * .140f, .072f - c * .072f - s * .283f, 0f, 0f,
                .213f - c * .213f - s * .787f, .715f - c * .715f + s * .715f, .072f + c * .928f + s * .072f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )))
        }
        // 对比度绕 128 缩放，亮度与色温是平移：色温加红减蓝
        val off = 128f * (1 - contrast) + brightness * 255f
        // Example: contrast 1.5 and brightness 0 give an offset of 128*(−0.5) = −64, so 128 maps
        // to 1.5*128−64 = 128 and mid-grey stays put; warmth 1 adds 60 to red and takes 60 from
        // blue.
        cm.postConcat(ColorMatrix(floatArrayOf(
            contrast, 0f, 0f, 0f, off + warmth * 60f,
            0f, contrast, 0f, 0f, off,
            0f, 0f, contrast, 0f, off - warmth * 60f,
            0f, 0f, 0f, 1f, 0f,
        )))
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        // The alpha row of every matrix is identity, so transparency passes through unchanged.
        Canvas(out).drawBitmap(b, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(cm) })
        return out
    }

    /** 色阶：[black] 以下压成黑、[white] 以上压成白，中间按 [gamma] 拉（大于 1 提亮中间调）。 */
    fun levels(b: Bitmap, black: Int, white: Int, gamma: Float): Bitmap {
        // lo is capped at 254 and hi kept at least lo+1, so the divisor below is never zero; a
        // gamma of 0 or less counts as 1.
        val lo = black.coerceIn(0, 254)
        val hi = white.coerceIn(lo + 1, 255)
        val g = if (gamma > 0f) gamma else 1f
        // Example: black 0, white 255, gamma 2: v 64 gives t ≈ 0.251, t^0.5 ≈ 0.501, output 128.
        val lut = IntArray(256) { v ->
            val t = ((v - lo).toFloat() / (hi - lo)).coerceIn(0f, 1f)
            (t.pow(1f / g) * 255f).roundToInt()
        }
        return mapLut(b, lut)
    }

    /** 三点曲线：阴影（1/4 处）、中间调（1/2）、高光（3/4）各抬高或压低，-1~1，两端点不动。 */
    fun curves(b: Bitmap, sh: Float, mid: Float, hi: Float): Bitmap {
        // Bell-shaped weight centred on c with width 0.18, so each control mostly moves tones near
        // its own position.
        fun bump(x: Float, c: Float) = exp(-((x - c) / 0.18f).pow(2))
        val lut = IntArray(256) { v ->
            val x = v / 255f
            // 4x(1−x) is 1 at mid-grey and 0 at both ends, which pins 0 and 255. Example: only mid
            // at 1 and v 128: d ≈ 0.25, so 128 becomes about 192.
            val d = 0.25f * (sh * bump(x, .25f) + mid * bump(x, .5f) + hi * bump(x, .75f)) * 4f * x * (1 - x)
            ((x + d).coerceIn(0f, 1f) * 255f).roundToInt()
        }
        return mapLut(b, lut)
    }

    // ================= 版权 =================

    /**
     * 文字水印。[size] 是字高占长边的比例，[pos] 是锚点在画面上的比例坐标，[align] 说明文字框的
     * 哪一点落在锚点上（0 左/上，1 右/下）。[tile] 时按 [angle] 斜着铺满全图。
     */
    fun textWatermark(
        b: Bitmap, text: String, size: Float, alpha: Int, color: Int = Color.WHITE,
        pos: Pair<Float, Float> = .97f to .96f, align: Pair<Float, Float> = 1f to 1f,
        angle: Float = 0f, tile: Boolean = false,
    ): Bitmap {
        // Works on a mutable ARGB copy, leaving the input untouched.
        val out = b.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.alpha = alpha.coerceIn(0, 255)
            // Text height follows the long side, with a floor of 8 px. Example: a 4000 px long
            // side and size 0.03 give 120 px text.
            textSize = (max(b.width, b.height) * size).coerceAtLeast(8f)
            // The shadow's alpha is half the text's alpha, so a faint watermark also gets a faint
            // outline.
            setShadowLayer(textSize / 12f, 0f, 0f, Color.argb(alpha.coerceIn(0, 255) / 2, 0, 0, 0))
        }
        val lines = text.split("\n")
        // The box is line count times fontSpacing tall; each line's baseline is its top minus
        // ascent (ascent is negative), so the first line's top sits at the box top.
        val lineH = paint.fontSpacing
        val boxW = lines.maxOf { paint.measureText(it) }
        val boxH = lineH * lines.size
        fun drawBox(left: Float, top: Float) {
            lines.forEachIndexed { i, l -> canvas.drawText(l, left, top + i * lineH - paint.ascent(), paint) }
        }
        // A zero-width box skips tiling, since with a step of 0 the inner loop would never advance
        // x.
        if (tile && boxW > 0f) {
            canvas.save()
            canvas.rotate(angle, b.width / 2f, b.height / 2f)
            // 旋转后仍要盖满，按对角线长度铺
            val diag = hypot(b.width.toFloat(), b.height.toFloat())
            // Steps leave gaps of 0.8 box widths and two box heights; every odd row shifts half a
            // step left for a staggered pattern.
            val stepX = boxW * 1.8f; val stepY = boxH * 3f
            var y = (b.height - diag) / 2; var row = 0
            // The loops cover a square of side equal to the diagonal centred on the image, which
            // still covers the whole image after any rotation about its centre.
            while (y < (b.height + diag) / 2) {
                var x = (b.width - diag) / 2 - (if (row % 2 == 1) stepX / 2 else 0f)
                while (x < (b.width + diag) / 2) { drawBox(x, y); x += stepX }
                y += stepY; row++
            }
            canvas.restore()
        } else {
            // Example: default pos 0.97, 0.96 and align 1, 1 on a 1000×800 image put the box's
            // bottom-right corner at (970, 768).
            val ax = pos.first * b.width; val ay = pos.second * b.height
            canvas.save()
            // Rotating about the anchor keeps the anchored point of the box fixed whatever the
            // angle.
            canvas.rotate(angle, ax, ay)
            drawBox(ax - align.first * boxW, ay - align.second * boxH)
            canvas.restore()
        }
        return out
    }

    /** 马赛克：[r] 内（空时整图）按 [block] 像素分块取平均。 */
    fun pixelate(b: Bitmap, block: Int, r: Rect? = null): Bitmap {
        val w = b.width; val h = b.height
        // A copy is taken because intersect changes the Rect in place; it clips the area to the
        // image and returns false when they do not overlap at all.
        val area = Rect(r ?: Rect(0, 0, w, h))
        // Even with nothing to do a new bitmap is returned, matching the rule that inputs are
        // never handed back.
        if (!area.intersect(0, 0, w, h)) return b.copy(Bitmap.Config.ARGB_8888, true)
        val bs = block.coerceAtLeast(1)
        val px = pixels(b)
        var by = area.top
        while (by < area.bottom) {
            // Blocks at the right and bottom are cut short at the area border, and n counts only
            // their real pixels. Example: an area 10 px wide with block 4 gives blocks of 4, 4 and
            // 2.
            val ey = min(by + bs, area.bottom)
            var bx = area.left
            while (bx < area.right) {
                val ex = min(bx + bs, area.right)
                // Long sums so very large blocks cannot overflow.
                var a = 0L; var rr = 0L; var g = 0L; var bl = 0L
                for (y in by until ey) for (x in bx until ex) {
                    val c = px[y * w + x]
                    a += c ushr 24; rr += c shr 16 and 0xFF; g += c shr 8 and 0xFF; bl += c and 0xFF
                }
                val n = (ey - by) * (ex - bx)
                val avg = argb((a / n).toInt(), (rr / n).toInt(), (g / n).toInt(), (bl / n).toInt())
                for (y in by until ey) for (x in bx until ex) px[y * w + x] = avg
                bx = ex
            }
            by = ey
        }
        return fromPixels(px, w, h)
    }

    /**
     * 涂抹式修补：框内每个像素取四条边外侧像素按距离插值，再按 [strength]（4~200）糊一遍，
     * 让补丁融进周围色调。
     */
    fun heal(b: Bitmap, r: Rect, strength: Int): Bitmap {
        val w = b.width; val h = b.height
        val area = Rect(r)
        if (!area.intersect(0, 0, w, h)) return b.copy(Bitmap.Config.ARGB_8888, true)
        val px = pixels(b)
        // l, rt, t and bt are the column or row just outside the area, clamped into the image;
        // where the area touches an image edge the sample comes from inside the area instead.
        val l = (area.left - 1).coerceAtLeast(0); val rt = area.right.coerceAtMost(w - 1)
        val t = (area.top - 1).coerceAtLeast(0); val bt = area.bottom.coerceAtMost(h - 1)
        for (y in area.top until area.bottom) for (x in area.left until area.right) {
            // 四个方向的边界像素，权重是距离的倒数
            val samples = listOf(px[y * w + l] to x - l, px[y * w + rt] to rt - x, px[t * w + x] to y - t, px[bt * w + x] to bt - y)
            var sw = 0f; var a = 0f; var rr = 0f; var g = 0f; var bl = 0f
            for ((c, d) in samples) {
                // A distance of 0 counts as 1 so the weight stays finite. Example: a pixel 1 from
                // the left border and 9 from the right gets weights 1 and 1/9 for those two
                // samples.
                val wt = 1f / max(d, 1)
                sw += wt; a += wt * (c ushr 24); rr += wt * (c shr 16 and 0xFF); g += wt * (c shr 8 and 0xFF); bl += wt * (c and 0xFF)
            }
            px[y * w + x] = argb((a / sw).roundToInt(), (rr / sw).roundToInt(), (g / sw).roundToInt(), (bl / sw).roundToInt())
        }
        // strength 4..200 becomes a blur radius of 1..50. The whole image is blurred but only the
        // area is copied back, so pixels outside stay sharp while the patch picks up its
        // neighbours' tones.
        val blurred = boxBlur(px, w, h, (strength.coerceIn(4, 200) / 4))
        for (y in area.top until area.bottom) for (x in area.left until area.right) px[y * w + x] = blurred[y * w + x]
        return fromPixels(px, w, h)
    }

    // ================= 抠图 =================

    /**
     * 颜色键控：与 [key] 的 RGB 距离（按 255 归一）小于 [tol] 的变透明，
     * 在 [tol]~[tol]+[soft] 之间渐变成不透明（羽化）。
     */
    fun chromaKey(b: Bitmap, key: Int, tol: Float, soft: Float): Bitmap {
        val px = pixels(b)
        val kr = key shr 16 and 0xFF; val kg = key shr 8 and 0xFF; val kb = key and 0xFF
        for (i in px.indices) {
            val c = px[i]
            val dr = (c shr 16 and 0xFF) - kr; val dg = (c shr 8 and 0xFF) - kg; val db = (c and 0xFF) - kb
            // Distance is divided by 255, so tol and soft use a scale where pure black to pure
            // white is about 1.73.
            val d = sqrt((dr * dr + dg * dg + db * db).toFloat()) / 255f
            // Example: tol 0.2, soft 0.1 and a distance of 0.25 give k 0.5, halving that pixel's
            // alpha.
            val k = if (soft <= 0f) (if (d < tol) 0f else 1f) else ((d - tol) / soft).coerceIn(0f, 1f)
            // Existing alpha is multiplied by k, so pixels that were already transparent stay
            // transparent.
            px[i] = ((((c ushr 24) * k).roundToInt()) shl 24) or (c and 0xFFFFFF)
        }
        return fromPixels(px, b.width, b.height)
    }

    /** 魔棒：从 ([x],[y]) 四连通扩散，与种子色 RGB 距离不超过 [tol] 的像素抠成透明。 */
    fun magicWand(b: Bitmap, x: Int, y: Int, tol: Int): Bitmap {
        val w = b.width; val h = b.height
        val px = pixels(b)
        // The seed is clamped into the image, so a tap outside it uses the nearest edge pixel.
        val sx = x.coerceIn(0, w - 1); val sy = y.coerceIn(0, h - 1)
        val seed = px[sy * w + sx]
        val sr = seed shr 16 and 0xFF; val sg = seed shr 8 and 0xFF; val sb = seed and 0xFF
        // Comparing squared distances avoids a square root; here tol is in raw 0..255 channel
        // units, unlike chromaKey.
        val lim = tol * tol
        val seen = BooleanArray(w * h)
        // Thanks to seen every index is pushed at most once, so w*h slots are always enough; an
        // explicit stack avoids deep recursion on large areas.
        val stack = IntArray(w * h)
        var top = 0
        stack[top++] = sy * w + sx; seen[sy * w + sx] = true
        while (top > 0) {
            val i = stack[--top]
            val c = px[i]
            val dr = (c shr 16 and 0xFF) - sr; val dg = (c shr 8 and 0xFF) - sg; val db = (c and 0xFF) - sb
            // A pixel too far from the seed is neither cleared nor expanded, so the fill stops at
            // colour boundaries.
            if (dr * dr + dg * dg + db * db > lim) continue
            // Only alpha is cleared; the RGB bits stay.
            px[i] = c and 0xFFFFFF
            val cx = i % w; val cy = i / w
            if (cx > 0 && !seen[i - 1]) { seen[i - 1] = true; stack[top++] = i - 1 }
            if (cx < w - 1 && !seen[i + 1]) { seen[i + 1] = true; stack[top++] = i + 1 }
            if (cy > 0 && !seen[i - w]) { seen[i - w] = true; stack[top++] = i - w }
            if (cy < h - 1 && !seen[i + w]) { seen[i + w] = true; stack[top++] = i + w }
        }
        return fromPixels(px, w, h)
    }

    /** 把透明部分压到纯色 [color] 上，得到不透明位图。 */
    fun flattenOntoColor(b: Bitmap, color: Int): Bitmap {
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        // With no paint the bitmap is drawn with normal source-over blending, so half-transparent
        // pixels mix with the colour.
        Canvas(out).apply { drawColor(color); drawBitmap(b, 0f, 0f, null) }
        return out
    }

    // ================= 尺寸与画质 =================

    /** 按 [w]:[h] 的比例居中裁切，不拉伸。 */
    fun cropAspect(b: Bitmap, w: Float, h: Float): Bitmap {
        // Example: 4000×3000 with 1:1 gives a target of 1; 1.33 > 1, so the width is cut to 3000
        // starting at x 500.
        val target = w / h
        return if (b.width.toFloat() / b.height > target) {
            val cw = (b.height * target).roundToInt().coerceIn(1, b.width)
            Bitmap.createBitmap(b, (b.width - cw) / 2, 0, cw, b.height)
        } else {
            val ch = (b.width / target).roundToInt().coerceIn(1, b.height)
            Bitmap.createBitmap(b, 0, (b.height - ch) / 2, b.width, ch)
        }
    }

    /**
     * 磨皮：模糊层按"和原图差得少的地方多混"的方式混回去（边缘差得多，基本保留），
     * 强度 [amt] 0~1，最后轻锐化找回轮廓。
     */
    fun beauty(b: Bitmap, amt: Float): Bitmap {
        val k = amt.coerceIn(0f, 1f)
        val w = b.width; val h = b.height
        val px = pixels(b)
        // The blur radius grows with the image: a 3200 px long side gives 20, and it never goes
        // below 2.
        val blur = boxBlur(px, w, h, (max(w, h) / 160).coerceAtLeast(2))
        for (i in px.indices) {
            val c = px[i]; val s = blur[i]
            fun mix(sh: Int): Int {
                val o = c shr sh and 0xFF; val m = s shr sh and 0xFF
                // The blend weight falls linearly with the difference from the blurred value and
                // hits 0 at 48. Example: amt 1 and a difference of 12 take 0.75 of the blurred
                // value; a difference of 60 keeps the original.
                val wt = k * (1f - abs(m - o) / 48f).coerceAtLeast(0f)
                return (o + (m - o) * wt).roundToInt()
            }
            px[i] = argb(c ushr 24, mix(16), mix(8), mix(0))
        }
        // The closing sharpen uses 0.3 of the smoothing strength, so stronger smoothing restores
        // more edge contrast.
        return sharpen(fromPixels(px, w, h), k * 0.3f)
    }

    /** 反锐化掩模：原图加上 [amt] 倍的（原图 − 模糊）。 */
    fun sharpen(b: Bitmap, amt: Float): Bitmap {
        val w = b.width; val h = b.height
        val px = pixels(b)
        // Radius 1 makes the reference a 3×3 box average.
        val blur = boxBlur(px, w, h, 1)
        for (i in px.indices) {
            val c = px[i]; val s = blur[i]
            // Example: amt 0.5, original 100, blurred 80 give 100 + 0.5*20 = 110; argb clamps any
            // overshoot.
            fun ch(sh: Int): Int { val o = c shr sh and 0xFF; return (o + amt * (o - (s shr sh and 0xFF))).roundToInt() }
            px[i] = argb(c ushr 24, ch(16), ch(8), ch(0))
        }
        return fromPixels(px, w, h)
    }

    /** 按倍数 [f] 放大；[smooth] 时双线性插值，分两步放以减少锯齿。 */
    fun enlarge(b: Bitmap, f: Float, smooth: Boolean): Bitmap {
        val tw = (b.width * f).roundToInt().coerceAtLeast(1)
        val th = (b.height * f).roundToInt().coerceAtLeast(1)
        // Without smoothing, or for factors up to 2, one scale is enough; above that the image
        // goes through a midpoint at sqrt(f). Example: f 4 on 100 px goes 100 → 200 → 400.
        if (!smooth || f <= 2f) return Bitmap.createScaledBitmap(b, tw, th, smooth)
        val mid = Bitmap.createScaledBitmap(b, (b.width * sqrt(f)).roundToInt(), (b.height * sqrt(f)).roundToInt(), true)
        return Bitmap.createScaledBitmap(mid, tw, th, true)
    }

    /** 等比缩放，使长边等于 [edge]。 */
    fun scaleToEdge(b: Bitmap, edge: Int): Bitmap {
        // Works both ways: an edge larger than the long side enlarges the image.
        val s = edge.toFloat() / max(b.width, b.height)
        return Bitmap.createScaledBitmap(b, (b.width * s).roundToInt().coerceAtLeast(1), (b.height * s).roundToInt().coerceAtLeast(1), true)
    }

    // ================= 色卡 =================

    /**
     * WCAG 2 对比度：(亮 + 0.05) / (暗 + 0.05)，附评级。颜色为空时前景按黑、背景按白算。
     */
    fun contrastRatio(fg: Int?, bg: Int?): Pair<Double, String> {
        fun lum(c: Int): Double {
            // Each sRGB channel is linearised first, then weighted into relative luminance.
            fun ch(v: Int): Double { val s = v / 255.0; return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4) }
            return 0.2126 * ch(c shr 16 and 0xFF) + 0.7152 * ch(c shr 8 and 0xFF) + 0.0722 * ch(c and 0xFF)
        }
        val a = lum(fg ?: Color.BLACK); val b = lum(bg ?: Color.WHITE)
        // Swapping fg and bg gives the same ratio; it ranges from 1 for equal luminance to 21 for
        // black on white.
        val ratio = (max(a, b) + 0.05) / (min(a, b) + 0.05)
        val grade = when {
            ratio >= 7.0 -> "AAA 通过"
            ratio >= 4.5 -> "AA 通过"
            ratio >= 3.0 -> "仅大字 AA"
            else -> "不达标"
        }
        return ratio to grade
    }

    /**
     * 主色：取最近邻缩到 64 边长（不插值，免得混出原图没有的颜色）后按每通道 4 位分桶计数，
     * 从多到少取桶内平均色，跟已取的颜色太近（RGB 距离小于 40）的跳过，最多 [n] 个。
     */
    fun palette(b: Bitmap, n: Int): List<Int> {
        // Images whose long side is already 64 or less are used as they are.
        val s = 64f / max(b.width, b.height)
        val small = if (s >= 1f) b else
            Bitmap.createScaledBitmap(b, (b.width * s).roundToInt().coerceAtLeast(1), (b.height * s).roundToInt().coerceAtLeast(1), false)
        val px = pixels(small)
        val count = IntArray(4096); val sr = LongArray(4096); val sg = LongArray(4096); val sb = LongArray(4096)
        for (c in px) {
            // Pixels with alpha under 128 are ignored.
            if (c ushr 24 < 128) continue
            val r = c shr 16 and 0xFF; val g = c shr 8 and 0xFF; val bl = c and 0xFF
            // The bucket key is the top 4 bits of each channel. Example: r 0xF0, g 0x80, b 0x10
            // give key 0xF81.
            val k = (r shr 4 shl 8) or (g shr 4 shl 4) or (bl shr 4)
            count[k]++; sr[k] += r.toLong(); sg[k] += g.toLong(); sb[k] += bl.toLong()
        }
        val out = ArrayList<Int>()
        for (k in (0 until 4096).filter { count[it] > 0 }.sortedByDescending { count[it] }) {
            if (out.size >= n) break
            val c = Color.rgb((sr[k] / count[k]).toInt(), (sg[k] / count[k]).toInt(), (sb[k] / count[k]).toInt())
            val near = out.any {
                val dr = Color.red(it) - Color.red(c); val dg = Color.green(it) - Color.green(c); val db = Color.blue(it) - Color.blue(c)
                // 1600 is 40 squared; a skipped bucket does not count toward n, so fewer than n
                // colours come back when few distinct ones remain.
                dr * dr + dg * dg + db * db < 1600
            }
            if (!near) out += c
        }
        return out
    }

    // ================= 多图 =================

    /** 多张同机位照片逐像素混合：「平均」取均值压噪点，「最亮」取每通道最大值保高光。尺寸以第一张为准。 */
    fun blendAverage(list: List<Bitmap>, mode: String): Bitmap {
        require(list.isNotEmpty()) { "没有可混合的图" }
        val w = list[0].width; val h = list[0].height
        // Three ints per pixel; in average mode the sums grow by at most 255 per image.
        val acc = IntArray(w * h * 3)
        val lighten = mode == "最亮"
        for (src in list) {
            // An image of another size is scaled to the first one's size, without keeping its
            // proportions.
            val px = pixels(if (src.width == w && src.height == h) src else Bitmap.createScaledBitmap(src, w, h, true))
            for (i in px.indices) {
                val c = px[i]
                val r = c shr 16 and 0xFF; val g = c shr 8 and 0xFF; val bl = c and 0xFF
                if (lighten) {
                    acc[i * 3] = max(acc[i * 3], r); acc[i * 3 + 1] = max(acc[i * 3 + 1], g); acc[i * 3 + 2] = max(acc[i * 3 + 2], bl)
                } else {
                    acc[i * 3] += r; acc[i * 3 + 1] += g; acc[i * 3 + 2] += bl
                }
            }
        }
        // In lighten mode acc already holds the maxima, so the divisor is 1.
        val n = if (lighten) 1 else list.size
        // Output alpha is always 255, whatever the inputs held.
        val out = IntArray(w * h) { i -> argb(255, acc[i * 3] / n, acc[i * 3 + 1] / n, acc[i * 3 + 2] / n) }
        return fromPixels(out, w, h)
    }

    /**
     * 上下拼接（两张同宽）：拿 [b] 顶上一行去 [a] 下半部逐行比颜色差，差够小的行再把整段重叠
     * 抽样核对一遍，核对通过的第一处就是重叠点；找不到可信重叠就按 0 重叠首尾相接。
     */
    fun stitchVertical(a: Bitmap, b: Bitmap): Bitmap {
        // Only the common width is compared and kept; a wider image is cut to it.
        val w = min(a.width, b.width)
        val pa = pixels(a); val pb = pixels(b)
        fun rowDiff(ya: Int, yb: Int): Float {
            var d = 0L; var n = 0
            // Every second column is sampled and n counts channels, so the result is the mean
            // absolute difference per channel.
            for (x in 0 until w step 2) {
                val c1 = pa[ya * a.width + x]; val c2 = pb[yb * b.width + x]
                d += abs((c1 shr 16 and 0xFF) - (c2 shr 16 and 0xFF)) + abs((c1 shr 8 and 0xFF) - (c2 shr 8 and 0xFF)) +
                    abs((c1 and 0xFF) - (c2 and 0xFF))
                n += 3
            }
            return d.toFloat() / n
        }
        // Starting at a.height means no overlap: b is placed directly below a.
        var cut = a.height
        // Only a's lower half is searched, so a found overlap is at most half of a's height.
        for (y in a.height / 2 until a.height) {
            if (rowDiff(y, 0) > 6f) continue
            val overlap = a.height - y
            if (overlap > b.height) continue
            // About 40 sample rows spread over the overlap. Example: an overlap of 400 rows checks
            // every 10th row.
            val step = (overlap / 40).coerceAtLeast(1)
            // The first y that passes wins, which is the largest overlap that passes the check.
            if ((0 until overlap step step).all { rowDiff(y + it, it) <= 10f }) { cut = y; break }
        }
        val out = Bitmap.createBitmap(w, cut + b.height, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            // a is drawn only down to cut and b starts at cut, so b supplies the overlapping rows.
            drawBitmap(a, Rect(0, 0, w, cut), Rect(0, 0, w, cut), null)
            drawBitmap(b, 0f, cut.toFloat(), null)
        }
        return out
    }

    // ================= 文档 =================

    /**
     * 白板增强：先估出纸面亮度（缩小后取邻域最亮再放大），原图除以它拉平阴影；
     * 除完后亮于 [whitePoint] 的压成纯白，其余按 [contrast] 次幂压暗笔迹。[gray] 时输出灰度。
     */
    fun whiteboard(b: Bitmap, whitePoint: Float, contrast: Float, gray: Boolean): Bitmap {
        val w = b.width; val h = b.height
        // Example: 4000×3000 gives a 48×36 estimate.
        val sw = max(1, w * 48 / max(w, h)); val sh = max(1, h * 48 / max(w, h))
        val small = pixels(Bitmap.createScaledBitmap(b, sw, sh, true))
        // 3×3 取最亮：把笔迹从纸面估计里抹掉
        val dil = IntArray(small.size) { i ->
            val x = i % sw; val y = i / sw
            // Taking the per-channel maximum of the 3×3 neighbourhood lets the brighter paper win
            // over thin dark strokes.
            var r = 0; var g = 0; var bl = 0
            for (dy in -1..1) for (dx in -1..1) {
                val c = small[(y + dy).coerceIn(0, sh - 1) * sw + (x + dx).coerceIn(0, sw - 1)]
                r = max(r, c shr 16 and 0xFF); g = max(g, c shr 8 and 0xFF); bl = max(bl, c and 0xFF)
            }
            argb(255, r, g, bl)
        }
        // Enlarging the small map with filtering gives a smooth paper-brightness value for every
        // full-size pixel.
        val bg = pixels(Bitmap.createScaledBitmap(fromPixels(dil, sw, sh), w, h, true))
        val px = pixels(b)
        val wp = whitePoint.coerceIn(0.05f, 1f)
        for (i in px.indices) {
            val c = px[i]; val p = bg[i]
            fun ch(sh: Int): Float {
                // The background is floored at 16 so dark regions do not explode. Example: pixel
                // 150 on paper 200 with whitePoint 0.9 gives 0.833, and contrast 2 turns it into
                // 0.694, about 177.
                val v = (c shr sh and 0xFF) / max(p shr sh and 0xFF, 16).toFloat()
                return (v / wp).coerceAtMost(1f).pow(contrast)
            }
            var r = ch(16); var g = ch(8); var bl = ch(0)
            // Grey uses 0.299/0.587/0.114 weights applied to the already corrected channels.
            if (gray) { val y = .299f * r + .587f * g + .114f * bl; r = y; g = y; bl = y }
            px[i] = argb(c ushr 24, (r * 255).roundToInt(), (g * 255).roundToInt(), (bl * 255).roundToInt())
        }
        return fromPixels(px, w, h)
    }

    /**
     * 找页面四角（像素坐标，顺序 左上、右上、右下、左下）：缩到 256 边长，按 Otsu 阈值分出亮区，
     * 取最大的亮连通块，四角分别是 x+y 最小、x−y 最大、x+y 最大、x−y 最小的点。
     * 找不到像样的亮块时退回四边各内缩 4% 的框。
     */
    fun pageCorners(b: Bitmap): List<PointF> {
        // s never exceeds 1, so small images are not enlarged.
        val s = min(1f, 256f / max(b.width, b.height))
        val sw = max(1, (b.width * s).roundToInt()); val sh = max(1, (b.height * s).roundToInt())
        val px = pixels(Bitmap.createScaledBitmap(b, sw, sh, true))
        // Integer luminance with weights 77, 150 and 29 summing to 256, so shr 8 divides by 256.
        val lum = IntArray(px.size) { val c = px[it]; ((c shr 16 and 0xFF) * 77 + (c shr 8 and 0xFF) * 150 + (c and 0xFF) * 29) shr 8 }
        // Otsu：类间方差最大的阈值
        val hist = IntArray(256); lum.forEach { hist[it]++ }
        val total = lum.size; var sumAll = 0.0
        for (i in 0..255) sumAll += i.toDouble() * hist[i]
        var wB = 0; var sumB = 0.0; var best = -1.0; var th = 128
        // wB and sumB are the count and sum of levels up to t; the t that maximises wB*wF*(mB−mF)²
        // becomes th, and the loop stops once no pixels lie above t.
        for (t in 0..255) {
            wB += hist[t]; if (wB == 0) continue
            val wF = total - wB; if (wF == 0) break
            sumB += t.toDouble() * hist[t]
            val mB = sumB / wB; val mF = (sumAll - sumB) / wF
            val v = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (v > best) { best = v; th = t }
        }
        // 最大亮连通块
        val label = IntArray(total)
        val stack = IntArray(total)
        var bestId = 0; var bestSize = 0; var id = 0
        for (start in 0 until total) {
            // Only pixels brighter than th start a component, and only when still unlabelled;
            // label 0 means not visited.
            if (lum[start] <= th || label[start] != 0) continue
            id++; var size = 0; var top = 0
            stack[top++] = start; label[start] = id
            while (top > 0) {
                val i = stack[--top]; size++
                val x = i % sw; val y = i / sw
                for (j in intArrayOf(if (x > 0) i - 1 else -1, if (x < sw - 1) i + 1 else -1, if (y > 0) i - sw else -1, if (y < sh - 1) i + sw else -1)) {
                    // Labelling at push time means each pixel enters the stack once, so total
                    // slots always suffice.
                    if (j >= 0 && label[j] == 0 && lum[j] > th) { label[j] = id; stack[top++] = j }
                }
            }
            if (size > bestSize) { bestSize = size; bestId = id }
        }
        // Falls back when the largest bright block covers under 5% of the picture, or the whole
        // picture, leaving no page edge to find.
        if (bestSize < total / 20 || bestSize == total) {
            val ix = b.width * 0.04f; val iy = b.height * 0.04f
            return listOf(PointF(ix, iy), PointF(b.width - ix, iy), PointF(b.width - ix, b.height - iy), PointF(ix, b.height - iy))
        }
        var tl = 0; var tr = 0; var br = 0; var bl = 0
        var tlV = Int.MAX_VALUE; var trV = Int.MIN_VALUE; var brV = Int.MIN_VALUE; var blV = Int.MAX_VALUE
        for (i in 0 until total) {
            if (label[i] != bestId) continue
            val x = i % sw; val y = i / sw
            // Top-left minimises x+y, bottom-right maximises it, top-right maximises x−y and
            // bottom-left minimises it; strict comparisons keep the first pixel in scan order on
            // ties.
            if (x + y < tlV) { tlV = x + y; tl = i }
            if (x - y > trV) { trV = x - y; tr = i }
            if (x + y > brV) { brV = x + y; br = i }
            if (x - y < blV) { blV = x - y; bl = i }
        }
        // Adding 0.5 takes the centre of the small pixel before dividing by s returns to full-size
        // coordinates.
        return listOf(tl, tr, br, bl).map { PointF((it % sw + 0.5f) / s, (it / sw + 0.5f) / s) }
    }

    /** 四边形（像素坐标，左上、右上、右下、左下）拉正后的宽高：上下边取平均作宽，左右边取平均作高。 */
    fun quadSize(px: List<PointF>): Pair<Int, Int> {
        fun d(p: PointF, q: PointF) = hypot(p.x - q.x, p.y - q.y)
        // Example: corners (0,0), (100,0), (110,50), (0,50) give top 100 and bottom 110, so a
        // width of 105.
        val w = (d(px[0], px[1]) + d(px[3], px[2])) / 2
        val h = (d(px[0], px[3]) + d(px[1], px[2])) / 2
        return w.roundToInt().coerceAtLeast(1) to h.roundToInt().coerceAtLeast(1)
    }

    /** 同 [quadSize]，四角是 0..1 的比例坐标，按 [w]×[h] 的原图换成像素。 */
    fun docOutputSize(q: List<Offset>, w: Int, h: Int): Pair<Int, Int> =
        quadSize(q.map { PointF(it.x * w, it.y * h) })

    /** 把 [src] 里的四边形 [px]（像素坐标，左上、右上、右下、左下）透视拉正成 [w]×[h]。 */
    fun perspective(src: Bitmap, px: List<PointF>, w: Int, h: Int): Bitmap =
        warp(src, px, w, h) ?: error("这四个角围不成四边形")

    /** 同 [perspective]，四角是 0..1 的比例坐标；四角退化（共线、重合）时给 null。 */
    fun warpPerspective(src: Bitmap, q: List<Offset>, w: Int, h: Int): Bitmap? =
        warp(src, q.map { PointF(it.x * src.width, it.y * src.height) }, w, h)

    private fun warp(src: Bitmap, px: List<PointF>, w: Int, h: Int): Bitmap? {
        // A non-positive size yields null, which perspective turns into an error.
        if (w <= 0 || h <= 0) return null
        val from = floatArrayOf(px[0].x, px[0].y, px[1].x, px[1].y, px[2].x, px[2].y, px[3].x, px[3].y)
        val to = floatArrayOf(0f, 0f, w.toFloat(), 0f, w.toFloat(), h.toFloat(), 0f, h.toFloat())
        val m = Matrix()
        // setPolyToPoly maps the four corners onto the output rectangle's corners in the same
        // order and returns false when no mapping exists.
        if (!m.setPolyToPoly(from, 0, to, 0, 4)) return null
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Bitmap filtering smooths the resampled pixels of the straightened page.
        Canvas(out).drawBitmap(src, m, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        return out
    }

    /**
     * 扫描件成品：0 原色矫正（只拉正）、1 灰度增强、2 黑白扫描件（增强后按中灰二值化）。
     * [white] 是白点，[contrast] 是笔迹压暗的力度，同 [whiteboard]。
     */
    fun processDoc(b: Bitmap, mode: Int, white: Float, contrast: Float): Bitmap = when (mode) {
        // Mode 0 returns the input itself, not a copy. Any mode other than 0 and 1 ends in levels
        // with 127 and 128 at gamma 1, a threshold: 127 and below become 0, 128 and above become
        // 255.
        0 -> b
        1 -> whiteboard(b, white, contrast, true)
        else -> levels(whiteboard(b, white, contrast, true), 127, 128, 1f)
    }
}
