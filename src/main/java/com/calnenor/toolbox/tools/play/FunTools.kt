/*
 * Defines the offline play tools as a list of tool descriptors: most are built through the private
 * textTool and fileTool wrappers, which add the "fun." id prefix and the FUN category, while the
 * notes tool carries its own Compose page. Text tools read their fields from Inputs and return a
 * string to show. File tools run as suspend blocks on FileJob, draw or rescale an android Bitmap
 * and hand it to saveBitmap. All random draws share one SecureRandom. The notes page keeps its
 * list in Compose state and mirrors each change into App.prefs under one key.
 */
package com.calnenor.toolbox.tools.play

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calnenor.toolbox.App
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.EmptyState
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.FileJob
import com.calnenor.toolbox.ui.Inputs

import java.security.SecureRandom

import kotlinx.coroutines.launch

/** 好玩：配色、花式字、真心话抽签、塔罗点数、灵感便签、头像、表情包，离线轻玩。 */
object FunTools {

    /**
     * One generator shared by the truth, tarot and dice draws.
     */
    private val rng = SecureRandom()

    /**
     * Preference key under which all notes are stored as one joined string.
     */
    private const val NOTES_KEY = "notes"

    /**
     * Tools appear in this order; each entry builds its output only when its run or work block is
     * called.
     */
    val list = listOf(
        // 1. 配色方案生成
        textTool("palette", "配色方案生成", "给一个主色，产出互补 / 三角 / 类似 / 单色 四组配色",
            keywords = listOf("peise", "配色", "色板"),
            fields = arrayOf(
                FieldSpec.Text("主色 HEX", "#0A84FF"),
                FieldSpec.Choice("方案", listOf("互补", "三角", "类似", "单色阶", "分裂互补")),
            )) { i ->
            val hex = i.text("主色 HEX").ifBlank { "#0A84FF" }
            // A missing "#" is added before parsing, so "0A84FF" and "#0A84FF" give the same
            // colour; a parse failure becomes error() with a hint message.
            val argb = runCatching { Color.parseColor(if (hex.startsWith("#")) hex else "#$hex") }.getOrElse { error("HEX 写错了，如 #0A84FF") }
            // hsv gets hue in degrees 0..360, then saturation and value in 0..1; every shade below
            // starts from this array.
            val hsv = FloatArray(3); Color.colorToHSV(argb, hsv)
            // Choice index into the five schemes; it selects the when branch below.
            val scheme = i.indexOf("方案", listOf("互补", "三角", "类似", "单色阶", "分裂互补"))
            // Builds one swatch from the base hue turned by hShift, with saturation and value
            // replaced.
            fun shade(hShift: Double, s: Float, v: Float): String {
                // mod keeps the shifted hue in 0..360, also for −30 on a hue below 30.
                val a = hsv.copyOf(); a[0] = ((a[0] + hShift).mod(360.0)).toFloat(); a[1] = s; a[2] = v
                // Masking with 0xFFFFFF drops the alpha byte, so the output is always six hex
                // digits, e.g. "#0A84FF".
                return "#%06X".format(Color.HSVToColor(a) and 0xFFFFFF)
            }
            // Each scheme gives five swatches. Complement, triad, analogous and split-complement
            // differ only in hue shifts (180; 120/240; ±30; 150/210), then add a pale tint and a
            // dark shade of the base hue. The monochrome scheme keeps the hue and steps value from
            // 0.95 down to 0.15.
            val colors = when (scheme) {
                0 -> listOf(shade(0.0, hsv[1], hsv[2]), shade(180.0, hsv[1], hsv[2]), shade(180.0, hsv[1] * 0.5f, 0.85f), shade(0.0, hsv[1] * 0.3f, 0.92f), shade(0.0, hsv[1], 0.25f))
                1 -> listOf(shade(0.0, hsv[1], hsv[2]), shade(120.0, hsv[1], hsv[2]), shade(240.0, hsv[1], hsv[2]), shade(0.0, hsv[1] * 0.3f, 0.9f), shade(0.0, hsv[1], 0.2f))
                2 -> listOf(shade(-30.0, hsv[1], hsv[2]), shade(0.0, hsv[1], hsv[2]), shade(30.0, hsv[1], hsv[2]), shade(0.0, hsv[1] * 0.4f, 0.88f), shade(0.0, hsv[1], 0.22f))
                3 -> listOf(shade(0.0, hsv[1], 0.95f), shade(0.0, hsv[1], 0.75f), shade(0.0, hsv[1], hsv[2]), shade(0.0, hsv[1], 0.35f), shade(0.0, hsv[1], 0.15f))
                else -> listOf(shade(0.0, hsv[1], hsv[2]), shade(150.0, hsv[1], hsv[2]), shade(210.0, hsv[1], hsv[2]), shade(0.0, hsv[1] * 0.25f, 0.9f), shade(0.0, hsv[1], 0.2f))
            }
            // Output is a header, one line per swatch with a bar of eight block characters, and a
            // usage hint.
            buildString {
                appendLine("主色 $hex　方案 ${i.raw("方案").ifBlank { colors.first() }}")
                colors.forEach { appendLine("　$it　${"█".repeat(8)}") }
                appendLine()
                append("用法建议：第 1 个做主色，第 2 个做强调，最后两个做背景与文字。")
            }
        },

        // 2. 花式字体生成（Unicode 替换）
        textTool("fancy", "花式字体生成", "把普通文字转成描边、方块、全角、上标等 Unicode 变体",
            keywords = listOf("ziti", "花式", "unicode", "字体"),
            fields = arrayOf(
                FieldSpec.Text("文字", "calnenor toolbox"),
                FieldSpec.Choice("样式", listOf("粗体无衬线", "斜体无衬线", "全角", "方框", "圆圈", "上标", "下标", "删除线")),
            )) { inputs ->
            val src = inputs.raw("文字")
            // Blank input throws, which stops the run with this message.
            require(src.isNotBlank()) { "写点字" }
            when (inputs.indexOf("样式", listOf("粗体无衬线", "斜体无衬线", "全角", "方框", "圆圈", "上标", "下标", "删除线"))) {
                // Bold sans-serif: each Latin letter maps to a contiguous block by offset from its
                // case start, e.g. 'C' becomes code point 0x1D5D4 + 2. These code points lie above
                // U+FFFF, so toChars gives a surrogate pair and the branch works on Strings. Other
                // characters pass unchanged.
                0 -> src.map { c ->
                    when {
                        c in 'A'..'Z' -> String(Character.toChars(0x1D5D4 + (c - 'A')))
                        c in 'a'..'z' -> String(Character.toChars(0x1D5EE + (c - 'a')))
                        else -> c.toString()
                    }
                }.joinToString("")
                // Same offset mapping for italic sans-serif, using its own upper and lower block
                // starts.
                1 -> src.map { c ->
                    when {
                        c in 'A'..'Z' -> String(Character.toChars(0x1D608 + (c - 'A')))
                        c in 'a'..'z' -> String(Character.toChars(0x1D622 + (c - 'a')))
                        else -> c.toString()
                    }
                }.joinToString("")
                // Full-width: printable ASCII from '!' to '~' moves by 0xFEE0, e.g. '!' (0x21)
                // becomes 0xFF01. The ordinary space lies below '!', so it stays half-width.
                2 -> src.map { c -> if (c in '!'..'~') (c.code + 0xFEE0).toChar() else c }.joinToString("")
                // Letters are uppercased and shift into the squared block from U+1F130.
                3 -> src.uppercase().map { c -> if (c in 'A'..'Z') String(Character.toChars(0x1F130 + (c - 'A'))) else c.toString() }.joinToString("")
                // Circled: letters shift into the circled-letter ranges, digits come from the
                // lookup string by index, and everything else stays as it is.
                4 -> src.map { c ->
                    when (c) {
                        in 'A'..'Z' -> (0x24B6 + (c - 'A')).toChar()
                        in '0'..'9' -> "⓪①②③④⑤⑥⑦⑧⑨"[c - '0']
                        in 'a'..'z' -> (0x24D0 + (c - 'a')).toChar()
                        else -> c
                    }
                }.joinToString("")
                // Superscript and subscript change digits only; letters and other characters are
                // left untouched.
                5 -> src.map { c -> if (c in '0'..'9') "⁰¹²³⁴⁵⁶⁷⁸⁹"[c - '0'] else c }.joinToString("")
                6 -> src.map { c -> if (c in '0'..'9') "₀₁₂₃₄₅₆₇₈₉"[c - '0'] else c }.joinToString("")
                else -> src.map { c -> "$c\u0336" }.joinToString("")
            }
        },

        // 3. 真心话 / 大冒险随机池
        textTool("truth", "真心话与大冒险", "抽一条问题，带刺激等级",
            keywords = listOf("zhenxinhua", "游戏", "抽签"),
            fields = arrayOf(
                FieldSpec.Choice("池子", listOf("温和", "朋友局", "刺激")),
                FieldSpec.Text("人数", "4"),
            )) { i ->
            val pools = listOf(
                listOf("最近一次让你笑出声的是什么？", "你手机里最后一张照片拍的是什么？", "说一个你坚持了三年以上的习惯。", "小时候最想长大的地方是哪里？", "你最近一次熬夜在干什么？", "如果明天不用工作，你会做什么？", "你最喜欢自己哪一点？", "有没有一首歌一听就回到某段日子？"),
                listOf("在座的人里，你觉得谁最可能成为百万富翁？", "说一个你从没告诉过别人的小秘密。", "你最近一次说谎是对谁、说的什么？", "你手机里最不想被人看到的东西是什么？", "如果必须删掉一个联系人，你删谁？", "你羡慕在座谁的哪一点？"),
                listOf("给通讯录里第 3 个人发一句「在吗」并截图。", "让左边的人看你手机相册 30 秒。", "说出你上一次心动的场景。", "把最近一条聊天记录念出来。", "让全场投票决定你接下来一分钟做什么。"),
            )
            // 0、1 各取对应池子，其余一律落到「刺激」
            val pool = pools.getOrElse(i.indexOf("池子", listOf("温和", "朋友局", "刺激"))) { pools[2] }
            // r is uniform in 0 until pool.size; the shown line is pool[r].
            val r = rng.nextInt(pool.size)
            val second = pool[(r + 1) % pool.size]
            "【${i.raw("池子")}】${pool[r]}"
        },

        // 4. 塔罗点数
        textTool("tarot", "塔罗与骰子", "抽一张塔罗（大阿卡纳 22 张）或掷任意骰子",
            keywords = listOf("taluo", "tarot", "touzi", "骰子"),
            fields = arrayOf(
                FieldSpec.Choice("玩法", listOf("抽一张塔罗", "抽三张（过去/现在/未来）", "掷 n 面骰")),
                FieldSpec.Text("骰子面数", "20"),
            )) { i ->
            when (i.indexOf("玩法", listOf("抽一张塔罗", "抽三张（过去/现在/未来）", "掷 n 面骰"))) {
                // The three cards are drawn without putting any back, so no card appears twice.
                1 -> listOf("过去", "现在", "未来").zip(TAROTS.shuffled(rng)).joinToString("\n") { (p, c) -> "　$p　$c" }
                // Dice: the face count is clamped to 2..1000, so an input of 1 rolls a d2.
                // nextInt(faces) + 1 gives 1..faces, e.g. 1..20 for the default.
                2 -> {
                    val faces = i.int("骰子面数", 20).coerceIn(2, 1000)
                    "d$faces → ${rng.nextInt(faces) + 1}"
                }
                else -> {
                    // A single card is drawn uniformly from the 22 names, with a coin flip for its
                    // orientation.
                    val name = TAROTS[rng.nextInt(TAROTS.size)]
                    val reversed = if (rng.nextBoolean()) "（正位）" else "（逆位）"
                    "　$name$reversed"
                }
            }
        },

        // 5. 灵感便签（本地持久）
        ToolDescriptor(
            id = "fun.notes",
            title = "灵感便签",
            summary = "本机记几条短想法，只存在这台手机上",
            category = Category.FUN,
            tier = Tier.SYSTEM,
            keywords = listOf("bianjian", "便签", "灵感", "备忘", "note"),
            content = { NotesPage() },
        ),

        // 6. 文字头像生成
        fileTool("avatar", "文字头像", "把首字或 emoji 画成圆角渐变头像图",
            keywords = listOf("touxiang", "头像", "文字"),
            fields = arrayOf(
                FieldSpec.Text("文字", "糯"),
                FieldSpec.Text("尺寸（像素）", "512"),
                FieldSpec.Choice("底色", listOf("蓝色渐变", "绿色渐变", "橙色渐变", "深色", "白底")),
            )) {
            // At most two characters are drawn; a blank entry falls back to the default glyph.
            val text = text("文字").ifBlank { "糯" }.take(2)
            // Side length is clamped to 128..1024 pixels, so the bitmap is always square and
            // bounded.
            val size = int("尺寸（像素）", 512).coerceIn(128, 1024)
            val mode = indexOf("底色", listOf("蓝色渐变", "绿色渐变", "橙色渐变", "深色", "白底"))
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            // Picks the gradient end colours for the chosen background; the white option uses
            // white at both ends, so it is a flat fill.
            val (from, to) = when (mode) {
                1 -> 0xFF34C759.toInt() to 0xFF30D158.toInt()
                2 -> 0xFFFF9500.toInt() to 0xFFFF3B30.toInt()
                3 -> 0xFF1B262E.toInt() to 0xFF0E1418.toInt()
                4 -> 0xFFFFFFFF.toInt() to 0xFFFFFFFF.toInt()
                else -> 0xFF007AFF.toInt() to 0xFF0A84FF.toInt()
            }
            // The diagonal gradient runs from the top-left to the bottom-right corner, and
            // drawPaint fills the whole canvas with it.
            val grad = Paint().apply {
                shader = LinearGradient(0f, 0f, size.toFloat(), size.toFloat(), intArrayOf(from, to), null, Shader.TileMode.CLAMP)
            }
            c.drawPaint(grad)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Text is blue on the white background and white on every other background.
                color = if (mode == 4) 0xFF007AFF.toInt() else 0xFFFFFFFF.toInt()
                // Two characters get a smaller size so both fit: at 512 px one glyph is 256 px,
                // two are about 174 px.
                textSize = size * (if (text.length > 1) 0.34f else 0.5f)
                textAlign = Paint.Align.CENTER
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            }
            val bounds = paint.fontMetrics
            // ascent is negative and descent positive, so subtracting their half-sum moves the
            // baseline down until the glyph box is centred vertically on size/2.
            c.drawText(text, size / 2f, size / 2f - (bounds.ascent + bounds.descent) / 2, paint)
            saveBitmap(bmp, "头像-$text.png")
        },

        // 7. 表情包制作（上下字图）
        fileTool("meme", "表情包制作", "上下白字描边，做一张梗图",
            keywords = listOf("biaoqingbao", "meme", "梗图"),
            fields = arrayOf(FieldSpec.Text("上方文字", "当你说「最后一版」"), FieldSpec.Text("下方文字", "第 7 次改稿之后"))) {
            // bitmap(1080) supplies the picked image; it is copied as a mutable ARGB_8888 bitmap
            // because Canvas can only draw into a mutable one.
            val bmp = bitmap(1080)
            val out = bmp.copy(Bitmap.Config.ARGB_8888, true)
            val c = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt()
                textAlign = Paint.Align.CENTER
                // Text size scales with image width, e.g. 1080 px gives about 91.8 px.
                textSize = out.width * 0.085f
                typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
                // A black shadow with no offset, together with FILL_AND_STROKE, gives the white
                // text a dark outline that stays readable on any photo.
                setShadowLayer(8f, 0f, 0f, 0xFF000000.toInt())
                style = Paint.Style.FILL_AND_STROKE
                strokeWidth = 3f
            }
            val top = text("上方文字"); val bottom = text("下方文字")
            // The top baseline sits 1.15 text heights below the top edge and the bottom baseline
            // half a text height above the bottom edge; blank captions are skipped.
            if (top.isNotBlank()) c.drawText(top, out.width / 2f, paint.textSize * 1.15f, paint)
            if (bottom.isNotBlank()) c.drawText(bottom, out.width / 2f, out.height - paint.textSize * 0.5f, paint)
            saveBitmap(out, "梗图.png")
        },

        // 8. 长文转图片分享
        fileTool("longimg", "长文转图片", "把一段文字排成适合长截图分享的竖图",
            keywords = listOf("changwen", "长图", "文字转图片"),
            fields = arrayOf(
                FieldSpec.Area("输入", ""),
                FieldSpec.Text("宽度（像素）", "900"),
                FieldSpec.Text("字号", "30"),
                FieldSpec.Choice("底色", listOf("米白", "纯白", "深色")),
            )) {
            // An empty area falls back to sample text, so an image is always produced.
            val content = raw("输入").ifBlank { "在这里粘贴要分享的长文。\n\n第二段落会自动换行。" }
            // Width, font size and background are clamped or chosen here; index 2 is the dark
            // option and also switches the text to white.
            val w = int("宽度（像素）", 900).coerceIn(480, 1440)
            val fontSize = int("字号", 30).coerceIn(18, 60)
            val dark = indexOf("底色", listOf("米白", "纯白", "深色"))
            val bg = when (dark) { 1 -> 0xFFFFFFFF.toInt(); 2 -> 0xFF0E1418.toInt(); else -> 0xFFFBF7EF.toInt() }
            val fg = if (dark == 2) 0xFFFFFFFF.toInt() else 0xFF1C1C1E.toInt()
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fg; textSize = fontSize.toFloat(); typeface = Typeface.SANS_SERIF }
            // Padding is 8% of the width on each side, e.g. 900 px gives pad 72 and maxWidth 756.
            val pad = (w * 0.08f).toInt()
            val maxWidth = w - pad * 2
            // 按字符换行，中文友好
            val lines = ArrayList<String>()
            // Each input line becomes a paragraph. Blank lines keep an empty row, so paragraph
            // gaps survive.
            for (para in content.split("\n")) {
                if (para.isBlank()) { lines.add(""); continue }
                var cur = StringBuilder()
                for (ch in para) {
                    // Wrapping goes by character: the candidate line is measured with the next
                    // character, and if it would pass maxWidth the current line is closed and the
                    // character starts a new one. This fits CJK text, which has no spaces.
                    if (textPaint.measureText(cur.toString() + ch) > maxWidth) { lines.add(cur.toString()); cur = StringBuilder(ch.toString()) }
                    else cur.append(ch)
                }
                // Flushes the last partial line of the paragraph.
                if (cur.isNotEmpty()) lines.add(cur.toString())
            }
            // Line pitch is 1.7 times the font size, e.g. 51 px at size 30. Total height is both
            // paddings plus all rows plus one font size, capped at 8000 px.
            val lineHeight = (fontSize * 1.7f).toInt()
            val height = (pad * 2 + lines.size * lineHeight + fontSize).coerceAtMost(8000)
            val bmp = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp); c.drawColor(bg)
            // The first baseline sits one font size below the top padding, and each row steps down
            // by lineHeight.
            var y = pad + fontSize.toFloat()
            lines.forEach { c.drawText(it, pad.toFloat(), y, textPaint); y += lineHeight }
            saveBitmap(bmp, "长文.png")
        },

        // 9. 渐变壁纸生成
        fileTool("wallpaper", "渐变壁纸生成", "按两个颜色生成指定分辨率的渐变壁纸",
            keywords = listOf("bizhi", "壁纸", "渐变"),
            fields = arrayOf(
                FieldSpec.Text("宽", "1080"), FieldSpec.Text("高", "2340"),
                FieldSpec.Text("颜色 A", "#0A84FF"), FieldSpec.Text("颜色 B", "#FF3B30"),
                FieldSpec.Choice("方向", listOf("对角", "竖向", "横向", "径向")),
            )) {
            // 解析失败时退回默认色
            fun FileJob.parse(s: String, d: Int): Int = runCatching { Color.parseColor(if (s.startsWith("#")) s else "#$s") }.getOrDefault(d)
            // Both sides are clamped to 200..2560, so the default height of 2340 stays inside the
            // range.
            val w = int("宽", 1080).coerceIn(200, 2560); val h = int("高", 2340).coerceIn(200, 2560)
            // A colour that fails to parse silently falls back to the default for that slot.
            val a = parse(text("颜色 A"), 0xFF0A84FF.toInt()); val b = parse(text("颜色 B"), 0xFFFF3B30.toInt())
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val mode = indexOf("方向", listOf("对角", "竖向", "横向", "径向"))
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = when (mode) {
                    1 -> LinearGradient(0f, 0f, 0f, h.toFloat(), intArrayOf(a, b), null, Shader.TileMode.CLAMP)
                    2 -> LinearGradient(0f, 0f, w.toFloat(), 0f, intArrayOf(a, b), null, Shader.TileMode.CLAMP)
                    // Radial mode centres the gradient and uses the longer side divided by 1.4 as
                    // radius, e.g. 2340/1.4 ≈ 1671 px for the default size.
                    3 -> RadialGradient(w / 2f, h / 2f, maxOf(w, h) / 1.4f, intArrayOf(a, b), null, Shader.TileMode.CLAMP)
                    else -> LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), intArrayOf(a, b), null, Shader.TileMode.CLAMP)
                }
            }
            // The rectangle covers the full bitmap, so the shader fills every pixel.
            c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
            saveBitmap(bmp, "壁纸-${w}x${h}.png")
        },

        // 10. 像素画板
        fileTool("pixel", "像素画板", "把图片降采样成像素风，再放大导出",
            keywords = listOf("xisu", "像素", "pixel"),
            fields = arrayOf(
                FieldSpec.Text("格子大小", "16"),
                FieldSpec.Choice("放大倍数", listOf("8×", "12×", "16×")),
            )) {
            // The picked image is loaded through bitmap(1200); cell is the number of source pixels
            // merged into one output pixel.
            val source = bitmap(1200)
            val cell = int("格子大小", 16).coerceIn(4, 80)
            // The choice index selects the zoom factor by position, so the option labels and this
            // list must stay in the same order.
            val zoom = listOf(8, 12, 16)[indexOf("放大倍数", listOf("8×", "12×", "16×"))]
            // Division truncates and is floored at 1, e.g. a 1200×900 image with cell 16 becomes
            // 75×56.
            val sw = (source.width / cell).coerceAtLeast(1); val sh = (source.height / cell).coerceAtLeast(1)
            // filter=false scales with nearest-neighbour sampling in both steps, so each tiny
            // pixel becomes a hard zoom×zoom block, e.g. 75×56 at 8× gives 600×448.
            val tiny = Bitmap.createScaledBitmap(source, sw, sh, false)
            val out = Bitmap.createScaledBitmap(tiny, sw * zoom, sh * zoom, false) // 最近邻放大 = 硬边像素
            saveBitmap(out, "像素风.png")
        },
    )

    /**
     * Wraps the shared text-tool builder with the FUN category, the "fun." id prefix and a default
     * button label.
     */
    private fun textTool(
        id: String, title: String, summary: String,
        keywords: List<String> = emptyList(), fields: Array<FieldSpec>, button: String = "生成",
        run: (Inputs) -> String,
    ): ToolDescriptor =
        com.calnenor.toolbox.ui.textTool(Category.FUN, "fun.$id", title, summary, keywords, *fields, button = button, run = run)

    private fun fileTool(
        id: String, title: String, summary: String,
        keywords: List<String> = emptyList(), fields: Array<FieldSpec>, button: String = "生成并导出",
        work: suspend FileJob.() -> String,
    ): ToolDescriptor =
        com.calnenor.toolbox.ui.fileTool(Category.FUN, "fun.$id", title, summary, arrayOf("image/*"),
            keywords, Tier.MEDIA, button, fields = fields.toList(), work = work)

    /**
     * The 22 names the tarot draws index into; the three-card draw zips the first three after a
     * shuffle.
     */
    private val TAROTS = listOf("愚者", "魔术师", "女祭司", "皇后", "皇帝", "教皇", "恋人", "战车",
        "力量", "隐者", "命运之轮", "正义", "倒吊人", "死神", "节制", "恶魔", "塔", "星星", "月亮", "太阳", "审判", "世界")

    // ---------------- 灵感便签：自定义页（持久化）----------------

    @Composable
    private fun NotesPage() {
        // Holds the page state: notes, the draft text, and whether the stored notes have loaded
        // yet.
        val t = tokens(); val scope = rememberCoroutineScope()
        val notes = remember { mutableStateOf<List<String>>(emptyList()) }
        val input = remember { mutableStateOf("") }
        val loaded = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            notes.value = App.prefs.readString(NOTES_KEY, "")?.split("\u0001")?.filter { it.isNotBlank() } ?: emptyList()
            // The empty-state panel waits for this flag, so it does not show before the stored
            // notes have been read.
            loaded.value = true
        }
        // Updates the UI state at once, then writes the joined list in a coroutine, so the write
        // does not block the click handler.
        fun persist(list: List<String>) {
            notes.value = list
            scope.launch { App.prefs.putString(NOTES_KEY, list.joinToString("\u0001")) }
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GroupCard {
                val t = tokens()
                BasicTextField(
                    value = input.value, onValueChange = { input.value = it }, singleLine = false,
                    textStyle = TextStyle(color = t.label, fontSize = 15.sp), cursorBrush = SolidColor(t.tint),
                    decorationBox = { inner ->
                        Box { if (input.value.isEmpty()) Text("记一条灵感…", color = t.tertiaryLabel, fontSize = 15.sp); inner() }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The button is enabled only while the draft has non-blank text.
            PrimaryButton("存下来", enabled = input.value.isNotBlank()) {
                val line = input.value.trim()
                // Each non-empty trimmed line of the draft becomes its own note. New notes go in
                // front of the old ones, and only the first 50 are kept, so the oldest are dropped
                // first.
                if (line.isNotEmpty()) persist((line.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList() + notes.value).take(50))
                input.value = ""
            }
            Spacer(Modifier.height(14.dp))
            // Shows the empty state only after loading has finished with no notes; otherwise it
            // shows the list card, whose title carries the count.
            if (loaded.value && notes.value.isEmpty()) {
                EmptyState("写", "还没有记过东西",
                    "上面输入，存下来就列在这里。卸载应用会一起没了。")
            } else {
                GroupCard(title = "已记 ${notes.value.size} 条") {
                    notes.value.forEachIndexed { idx, note ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("·", color = t.tint, fontSize = 15.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(note, color = t.label, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            Spacer(Modifier.width(8.dp))
                            // Deleting removes by the row's index from a copy of the current list,
                            // then persists the result.
                            Text("删", color = t.tertiaryLabel, fontSize = 13.sp, modifier = Modifier.clickable { persist(notes.value.toMutableList().also { items -> items.removeAt(idx) }) })
                        }
                    }
                }
            }
        }
    }
}
