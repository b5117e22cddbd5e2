/*
 * Defines three image tools, each a fileTool whose block loads a bitmap, turns the chosen options
 * into numbers, runs a chain of ImageOps calls with progress updates, saves the result and returns
 * the saved location plus a summary line. Chroma keying makes the key colour transparent and can
 * flatten the result onto a solid colour. Photo restore stretches levels from autoPoints, then
 * smooths, cools and sharpens. Upscaling enlarges under a 6000-pixel cap and then sharpens.
 * parseColor handles the custom hex fields.
 */
package com.calnenor.toolbox.tools.image

import android.graphics.Bitmap
import android.graphics.Color
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.FileJob
import com.calnenor.toolbox.ui.fileTool

/**
 * 图片类：抠图、老照片修复、超分放大。
 */
object StudioTools3 {

    /**
     * The chroma block reads this list by position, with index 1 meaning blue and 2 meaning
     * custom, so reordering it changes which key colour is used.
     */
    private val greens = listOf("绿色", "蓝色", "自定义")
    /**
     * Background choices are matched by substring ("透明", "白", "灰") rather than by index, and any
     * other entry falls through to the custom colour.
     */
    private val bgs = listOf("透明 PNG", "白色", "浅灰", "自定义颜色")

    val list: List<ToolDescriptor> = listOf(

        // —— 绿幕抠图 ——
        fileTool(
            Category.IMAGE, "img3.chroma", "绿幕抠图",
            "把绿底蓝底抠成透明，或者直接换一种纯色背景",
            keywords = listOf("抠图", "绿幕", "蓝幕", "去底", "背景", "chroma", "透明"),
            tier = Tier.PURE,
            fields = listOf(
                FieldSpec.Choice("键色", greens),
                FieldSpec.Text("键色值", "", "选「自定义」时填 #RRGGBB"),
                FieldSpec.Text("容差", "28", "10 到 60；抠不干净往大调，边缘吃色往小调"),
                FieldSpec.Choice("背景", bgs),
                FieldSpec.Text("背景色", "", "选「自定义颜色」时填 #RRGGBB"),
            ),
            button = "抠背景并导出",
        ) {
            val src = bitmap()
            val key = when (inputs.text("键色")) {
                greens[1] -> Color.rgb(0, 0, 220)
                greens[2] -> parseColor(inputs.text("键色值"), Color.rgb(0, 200, 80))
                else -> Color.rgb(0, 200, 80)
            }
            // The field is a percentage: the default 28 becomes 0.28, and the clamp keeps it in
            // 0.05–0.6, so an input of 3 becomes 0.05 and 90 becomes 0.6.
            val tol = (inputs.num("容差", 28.0) / 100.0).toFloat().coerceIn(0.05f, 0.6f)
            progress(0.15f)
            // The fourth argument is half the tolerance with a floor of 0.04, so a tolerance of
            // 0.28 passes 0.14 and 0.05 passes 0.04.
            var out: Bitmap = ImageOps.chromaKey(src, key, tol, (tol * 0.5f).coerceAtLeast(0.04f))
            progress(0.7f)
            val bg = inputs.text("背景")
            if (!bg.contains("透明")) {
                val c = when {
                    bg.contains("白") -> Color.WHITE
                    bg.contains("灰") -> Color.rgb(237, 237, 240)
                    else -> parseColor(inputs.text("背景色"), Color.WHITE)
                }
                out = ImageOps.flattenOntoColor(out, c)
            }
            progress(1f)
            val name = "抠像-${System.currentTimeMillis()}.png"
            // The block's last expression is the summary string, which reports the clamped
            // tolerance, not the raw input.
            val loc = saveBitmap(out, name)
            "$loc\n键色容差 ${(tol * 100).toInt()}%，背景：${bg}"
        },

        // —— 老照片修复 ——
        fileTool(
            Category.IMAGE, "img3.restore", "老照片修复",
            "自动色阶 + 去噪 + 去黄 + 锐化，让发灰发黄的扫描老照片回点颜色",
            keywords = listOf("老照片", "修复", "泛黄", "色阶", "去噪", "锐化", "扫描"),
            tier = Tier.PURE,
            fields = listOf(
                FieldSpec.Choice("强度", listOf("轻", "标准", "强")),
                FieldSpec.Choice("去黄", listOf("不去", "轻", "明显")),
                FieldSpec.Choice("锐化", listOf("不锐化", "轻", "标准")),
            ),
            button = "修复并导出",
        ) {
            val src = bitmap()
            progress(0.1f)
            // 自动色阶：按亮度直方图两端各剪 1%，去掉灰朦
            val (lo, hi) = autoPoints(src)
            // Only "强" passes 1.12 instead of 1 as the third argument; lo and hi come from the
            // histogram clipping.
            var out: Bitmap = ImageOps.levels(src, lo, hi, if (inputs.text("强度") == "强") 1.12f else 1f)
            progress(0.4f)
            // Any strength other than "轻" or "强" falls back to the standard 0.40.
            val sk = when (inputs.text("强度")) { "轻" -> 0.22f; "强" -> 0.62f; else -> 0.40f }
            out = ImageOps.beauty(out, sk)
            progress(0.7f)
            // 去黄：降暖
            val yellow = when (inputs.text("去黄")) { "轻" -> -0.06f; "明显" -> -0.15f; else -> 0f }
            // A zero value skips this pass entirely, so saturation also stays unchanged.
            if (yellow != 0f) out = ImageOps.adjust(out, warmth = yellow, saturation = 0.92f)
            progress(0.88f)
            val sp = when (inputs.text("锐化")) { "轻" -> 0.34f; "标准" -> 0.62f; else -> 0f }
            if (sp > 0f) out = ImageOps.sharpen(out, sp)
            progress(1f)
            // The result is written as JPEG at quality 94, unlike the other two tools, which save
            // PNG.
            val loc = saveBitmap(out, "老照片-${System.currentTimeMillis()}.jpg",
                android.graphics.Bitmap.CompressFormat.JPEG, 94, "image/jpeg")
            "$loc\n黑白场 $lo–$hi，去噪 ${sk}，去黄 ${if (yellow == 0f) "关" else "开"}"
        },

        // —— 超分放大 ——
        fileTool(
            Category.IMAGE, "img3.upscale", "图片超分放大",
            "2 到 4 倍放大并补锐，适合小图塞进大图里",
            keywords = listOf("放大", "超分", "resize", "upscale", "锐化", "尺寸"),
            tier = Tier.PURE,
            fields = listOf(
                FieldSpec.Choice("倍数", listOf("2×", "3×", "4×")),
                FieldSpec.Choice("锐化", listOf("标准", "轻", "不锐化")),
            ),
            button = "放大并导出",
        ) {
            val src = bitmap(1800)
            val f = when (inputs.text("倍数")) { "3×" -> 3f; "4×" -> 4f; else -> 2f }
            // The factor is capped so the longest side stays near 6000: for a 1800-pixel source,
            // 4× becomes 6000/1800 ≈ 3.33. The 1.05 floor still enlarges sources already over
            // about 5714 pixels, which takes them past 6000.
            val capped = f.coerceAtMost(6000f / maxOf(src.width, src.height)).coerceAtLeast(1.05f)
            progress(0.25f)
            var out: Bitmap = ImageOps.enlarge(src, capped, true)
            progress(0.7f)
            val sp = when (inputs.text("锐化")) { "轻" -> 0.3f; "不锐化" -> 0f; else -> 0.55f }
            if (sp > 0f) out = ImageOps.sharpen(out, sp)
            progress(1f)
            // The cap note appears only when capped fell below the chosen factor.
            val loc = saveBitmap(out, "放大-${System.currentTimeMillis()}.png")
            "$loc\n${src.width}×${src.height} → ${out.width}×${out.height}（${String.format("%.1f", capped)} 倍）" +
                if (capped < f) "\n已经顶到 6000 像素上限，倍数被压到 ${String.format("%.1f", capped)}" else ""
        },
    )

    private fun parseColor(s: String, fallback: Int): Int {
        val h = s.trim().removePrefix("#")
        val full = when (h.length) {
            6 -> h
            // Three-digit shorthand doubles each digit, so "f0a" becomes "ff00aa".
            3 -> h.map { "$it$it" }.joinToString("")
            else -> return fallback
        }
        // Non-hex characters return the fallback here, so Color.parseColor never sees input it
        // would reject with an exception.
        if (!full.all { it in "0123456789abcdefABCDEF" }) return fallback
        return Color.parseColor("#$full")
    }

    /** 按亮度直方图两端各剪约 1% 定黑白点。 */
    private fun autoPoints(src: Bitmap): Pair<Int, Int> {
        // Rounded up: an image over 240,000 pixels gets step 2 or more, so the samples reach the
        // last row before the cap.
        val step = ((src.width * src.height + 239_999) / 240_000).coerceAtLeast(1)
        // This is a 256-bin luminance histogram; n counts the sampled pixels.
        val hist = IntArray(256)
        var n = 0
        val cap = (src.width * src.height).coerceAtMost(240_000)
        // Sampling stops once n reaches cap, so at most 240,000 pixels feed the histogram.
        outer@ for (y in 0 until src.height) for (x in 0 until src.width step step) {
            if (n >= cap) break@outer
            val c = src.getPixel(x, y)
            val r = c shr 16 and 0xff; val g = c shr 8 and 0xff; val b = c and 0xff
            // The weights 38 + 75 + 15 sum to 128, so the shift by 7 divides by 128, and white
            // (255) maps to bin 255.
            hist[((r * 38 + g * 75 + b * 15) shr 7).coerceIn(0, 255)]++   // *0.3 + *0.6 + *0.1 的整数近似
            n++
        }
        // With 240,000 samples, cut is 2400; with fewer than 100 samples, it is still 1.
        val cut = (n * 0.01f).toInt().coerceAtLeast(1)
        var acc = 0; var lo = 0
        // lo is the first bin where the running count from the dark end reaches cut, and the next
        // loop finds hi the same way from the bright end.
        for (i in 0..255) { acc += hist[i]; if (acc >= cut) { lo = i; break } }
        acc = 0; var hi = 255
        for (i in 255 downTo 0) { acc += hist[i]; if (acc >= cut) { hi = i; break } }
        if (hi - lo < 24) return 0 to 255   // 图本来就很平，别裁了
        return lo to hi
    }
}
