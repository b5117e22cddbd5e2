/*
 * Builds the image tools exposed through `list`. Most entries are file tools created by makeTool.
 * Their work block reads the picked image, usually as a bitmap and sometimes as raw bytes, runs
 * ImageOps steps while reporting progress, saves or exports the result and returns a text summary.
 * Five entries are live tools that draw their own Compose bodies. Private helpers parse the text
 * fields (percentage regions, hex colours, EXIF degree strings), choose a key colour from the
 * image border, and walk JPEG segments to drop metadata without re-encoding. The doodle bodies
 * store strokes as points scaled to 0..1 of the view, so the same strokes can be replayed at the
 * bitmap's pixel size on export.
 */
package com.calnenor.toolbox.tools.image

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.exifinterface.media.ExifInterface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.FileJob
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.fileTool
import com.calnenor.toolbox.ui.liveTool
import com.calnenor.toolbox.ui.rememberMediaPicker
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图片工具第二批：调色、水印打码、抠图、证件照、EXIF 与涂鸦。
 */
object ImageTools2 {

    private fun makeTool(
        id: String, title: String, summary: String,
        keywords: List<String> = emptyList(),
        button: String = "开始处理",
        fields: List<FieldSpec> = emptyList(),
        work: suspend FileJob.() -> String
    ) = fileTool(
        category = Category.IMAGE, id = "img2.$id", title = title, summary = summary,
        mimes = arrayOf("image/*"), keywords = keywords, button = button, fields = fields,
        work = work
    )

    /** 取四角和上下边中点的逐通道中位色，用来当抠图的目标色。 */
    private fun cornerColor(bmp: Bitmap): Int {
        // The six sample points sit 2 px in from the edges rather than on them, presumably to
        // avoid a border line. On images smaller than 5 px a side the offsets fall outside the
        // bitmap, so the next line clamps them back into range.
        val pts = listOf(
            2 to 2, bmp.width - 3 to 2, 2 to bmp.height - 3,
            bmp.width - 3 to bmp.height - 3, bmp.width / 2 to 2, bmp.width / 2 to bmp.height - 3
        )
        // coerceIn keeps every sample inside the bitmap. On a 1×1 image all six points collapse to
        // (0,0).
        val px = pts.map { (x, y) -> bmp.getPixel(x.coerceIn(0, bmp.width - 1), y.coerceIn(0, bmp.height - 1)) }
        // With six samples, index size/2 = 3 picks the upper of the two middle values. For
        // example, sorted reds [10,20,30,200,210,220] give 200. Each channel is sorted on its own,
        // so the result may match none of the six pixels exactly.
        val r = px.map { android.graphics.Color.red(it) }.sorted()[px.size / 2]
        val g = px.map { android.graphics.Color.green(it) }.sorted()[px.size / 2]
        val b = px.map { android.graphics.Color.blue(it) }.sorted()[px.size / 2]
        return android.graphics.Color.rgb(r, g, b)
    }

    /** 把 "x,y,宽,高"（分号或换行隔开多条）换成像素级的矩形。坐标是画面百分比。 */
    private fun parseRegions(spec: String, w: Int, h: Int): List<Rect> =
        spec.split(";", "\n").mapNotNull { line ->
            val n = line.split(",").map { it.trim().toDoubleOrNull() }
            // A line with fewer than four numbers, or any piece that does not parse, is dropped
            // without an error. Blank lines from trailing separators disappear the same way, so
            // callers must handle an empty list.
            if (n.size < 4 || n.any { it == null }) null
            else {
                // Only the first four numbers are destructured; any extra values on the line are
                // ignored.
                val (x, y, ww, hh) = n.map { it!! }
                // The percentages become edge coordinates: "8,8,40,14" on a 1000×500 image gives
                // Rect(80, 40, 480, 110). The values are not clamped, so a region can reach past
                // the bitmap, and negative numbers give negative coordinates.
                Rect(
                    (x / 100.0 * w).roundToInt(), (y / 100.0 * h).roundToInt(),
                    ((x + ww) / 100.0 * w).roundToInt(), ((y + hh) / 100.0 * h).roundToInt()
                )
            }
        }

    /** "#RGB" 或 "#RRGGBB" 转不透明的 ARGB 整数。 */
    private fun parseHex(s: String): Int {
        // A leading "#" is optional, and surrounding whitespace is trimmed first.
        val v = s.trim().removePrefix("#")
        // Any length other than 3 or 6 throws IllegalStateException with the message shown to the
        // user. Non-hex characters still reach toLong and throw NumberFormatException.
        val full = when (v.length) {
            // Short form doubles each digit, so "#f80" becomes "ff8800".
            3 -> "${v[0]}${v[0]}${v[1]}${v[1]}${v[2]}${v[2]}"
            6 -> v
            else -> error("颜色写成 #RRGGBB")
        }
        // OR-ing in the alpha byte makes the result opaque whatever the input: "ff8800" becomes
        // 0xFFFF8800. Any alpha in the text is impossible anyway, because only 6 hex digits are
        // accepted.
        return full.toLong(16).toInt() or 0xFF000000.toInt()
    }

    /**
     * 按段走 JPEG 头部，丢掉 APPn 和 COM 段，遇到 SOF/SOS 后把剩下的原样抄过去。
     * 不是 JPEG 或结构不对时返回 null。
     */
    private fun stripJpegSegments(bytes: ByteArray): ByteArray? {
        // The data must start with the SOI marker bytes FF D8; anything else returns null, and the
        // caller then falls back to re-encoding.
        if (bytes.size < 4 || (bytes[0].toInt() and 0xFF) != 0xFF || (bytes[1].toInt() and 0xFF) != 0xD8) return null
        // The output buffer is sized to the input, since the stripped file can only be the same
        // size or smaller. SOI is copied first.
        val out = ByteArrayOutputStream(bytes.size)
        out.write(bytes, 0, 2)
        var i = 2
        var done = false
        // The loop runs while a full marker plus a two-byte length fits and the next byte is a
        // marker prefix. If it hits a non-0xFF byte before reaching a frame or scan header, done
        // stays false and the function returns null.
        while (i + 3 < bytes.size && !done && (bytes[i].toInt() and 0xFF) == 0xFF) {
            val marker = bytes[i + 1].toInt() and 0xFF
            // SOF markers are 0xC0–0xCF except DHT (C4), JPG (C8) and DAC (CC); 0xDA is SOS. From
            // the first of these on, everything up to the end of the file, including entropy-coded
            // data and EOI, is copied unchanged.
            if ((marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) || marker == 0xDA) {
                out.write(bytes, i, bytes.size - i)
                done = true
                continue
            }
            // SOI, TEM (0x01) and RST0–7 carry no length field, so they fall through to the
            // two-byte step below. Every other marker is read as a length-prefixed segment.
            if (marker != 0xD8 && marker != 0x01 && marker !in 0xD0..0xD7) {
                // The big-endian length counts its own two bytes but not the marker, hence the +2
                // on the next line.
                val len = ((bytes[i + 2].toInt() and 0xFF) shl 8) or (bytes[i + 3].toInt() and 0xFF)
                // max(2, len) makes sure the index always moves forward, even when a corrupt
                // length of 0 or 1 is read.
                val segment = max(2, len) + 2
                // 量化表、霍夫曼表这类解码要用的段照抄，只丢 APPn 与 COM
                if (marker !in 0xE0..0xEF && marker != 0xFE) {
                    // The copy is capped at the bytes that remain, so a length that overruns the
                    // file cannot read past the end. i then jumps beyond the array, the loop exits
                    // and null is returned.
                    out.write(bytes, i, minOf(segment, bytes.size - i))
                }
                // Skipped APPn/COM segments advance the index just like copied ones, so nothing
                // from them reaches the output.
                i += segment
                continue
            }
            // Segments without a length are skipped and not copied.
            i += 2
        }
        // A partial output is never returned: without a frame or scan header the result is null.
        return if (done) out.toByteArray() else null
    }

    /** EXIF 的 "度/1,分/1,秒/100" 转十进制度数，南纬、西经取负。 */
    private fun dmsToDeg(raw: String, ref: String?): Double? {
        // Empty pieces are filtered out, so a trailing comma does not count as a component.
        val pieces = raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (pieces.isEmpty()) return null
        // A single value, such as a decimal the user typed, is returned as is. The hemisphere ref
        // is not applied in this branch.
        if (pieces.size == 1) return pieces[0].toDoubleOrNull()
        // Two components are rejected. Four or more are accepted, but only the first three are
        // used.
        if (pieces.size < 3) return null
        val vals = pieces.map {
            val kv = it.split("/")
            // The return inside map exits the whole function, so a single bad rational makes the
            // result null.
            var n = kv.first().toDoubleOrNull() ?: return null
            if (kv.size == 2) {
                val d = kv[1].toDoubleOrNull() ?: return null
                // A zero denominator gives null instead of an infinite value.
                if (d == 0.0) return null
                n /= d
            }
            n
        }
        // For example, "31/1,13/1,4800/100" gives 31 + 13/60 + 48/3600 ≈ 31.2333.
        val deg = vals[0] + vals[1] / 60 + vals[2] / 3600
        // Only the first letter of the ref is checked. A null or unrecognised ref leaves the value
        // positive.
        return if (ref?.startsWith("S") == true || ref?.startsWith("W") == true) -deg else deg
    }

    /**
     * The order matters: the watermark tool indexes its coordinate and alignment tables by this
     * position, and index 5 ("平铺") turns on tiling.
     */
    private val POSITIONS = listOf("右下", "左下", "居中", "右上", "左上", "平铺")

    // ================= 色彩 =================

    val list: List<ToolDescriptor> = listOf(

        makeTool("bright", "亮度对比度调节", "亮度、对比度、饱和度、色相、色温，一次调好",
            listOf("liangdu", "亮度", "对比度", "饱和", "色温"), "调整并导出", listOf(
                FieldSpec.Text("亮度 -1~1", "0.06"),
                FieldSpec.Text("对比度 0~3", "1.12"),
                FieldSpec.Text("饱和度 0~2", "1.1"),
                FieldSpec.Text("色相 -180~180", "0"),
                FieldSpec.Text("色温 -1~1", "0.05"),
                FieldSpec.Text("质量 1到100", "92")
            )) {
            // The bitmap is decoded before the first progress report, so 0.3 marks the end of
            // decoding.
            val b = bitmap(); progress(0.3f)
            // Each field falls back to its neutral value (brightness 0, contrast 1, saturation 1,
            // hue 0, temperature 0) when it cannot be read. The defaults shown in the form are the
            // mildly tuned values instead.
            val r = ImageOps.adjust(
                b, inputs.num("亮度 -1~1", 0.0).toFloat(), inputs.num("对比度 0~3", 1.0).toFloat(),
                inputs.num("饱和度 0~2", 1.0).toFloat(), inputs.num("色相 -180~180", 0.0).toFloat(),
                inputs.num("色温 -1~1", 0.0).toFloat()
            )
            // saveBitmap returns the result text, and the re-encoding warning is appended to it.
            saveBitmap(
                r, "${info.displayName.substringBeforeLast('.')}_调色.jpg", Bitmap.CompressFormat.JPEG,
                inputs.int("质量 1到100", 92), "image/jpeg"
            ) +
                    "\n这一步是重编码，反复导出会叠 JPEG 噪声，调好一次就收手。"
        },

        makeTool("levels", "曲线与色阶", "黑场白场 gamma，再加阴影中间高光三点曲线",
            listOf("quxian", "色阶", "曲线", "gamma", "黑白场"), "应用并导出", listOf(
                FieldSpec.Text("黑场 0到254", "6"),
                FieldSpec.Text("白场 2到255", "250"),
                FieldSpec.Text("gamma", "1.05"),
                FieldSpec.Text("阴影 -1~1", "0.1"),
                FieldSpec.Text("中间调 -1~1", "0"),
                FieldSpec.Text("高光 -1~1", "-0.08")
            )) {
            // The two steps run in order: levels first, then curves on the levels output, so the
            // curve points act on the already remapped range.
            val b = bitmap()
            // The fallbacks 0, 255 and 1.0 describe an identity levels mapping when a field cannot
            // be read.
            val l1 = ImageOps.levels(
                b, inputs.int("黑场 0到254", 0), inputs.int("白场 2到255", 255), inputs.num("gamma", 1.0).toFloat()
            )
            progress(0.6f)
            // A curves fallback of 0 leaves shadows, midtones and highlights unchanged.
            val r = ImageOps.curves(
                l1, inputs.num("阴影 -1~1", 0.0).toFloat(), inputs.num("中间调 -1~1", 0.0).toFloat(),
                inputs.num("高光 -1~1", 0.0).toFloat()
            )
            saveBitmap(r, "${info.displayName.substringBeforeLast('.')}_色阶.jpg", Bitmap.CompressFormat.JPEG, 92, "image/jpeg") +
                    "\n两步都是逐通道查表，暗部拉太狠会一片死黑。"
        },

        // ================= 版权 =================

        makeTool("watermark", "图片水印", "文字水印：位置、大小、透明度，还能平铺防裁",
            listOf("shuiyin", "水印", "版权", "署名", "平铺"), "加水印", listOf(
                FieldSpec.Text("水印文字", "© 我的作品"),
                FieldSpec.Choice("位置", POSITIONS),
                FieldSpec.Text("大小（占长边）", "0.045"),
                FieldSpec.Text("透明度 0到255", "150"),
                FieldSpec.Text("倾斜角", "0")
            )) {
            val b = bitmap()
            // The chosen position index selects entries from both tables below, so they must stay
            // in the same order as POSITIONS.
            val pos = inputs.indexOf("位置", POSITIONS)
            // The anchor point is a fraction of the image width and height. For example, "右下"
            // anchors at (0.97, 0.96), just inside the bottom-right corner.
            val coords = listOf(
                .97f to .96f, .03f to .96f, .5f to .52f,
                .97f to .06f, .03f to .06f, .5f to .5f
            )[pos]
            // The alignment pairs say which part of the text box sits on the anchor: (1,1) puts
            // the box's bottom-right corner there, so the text grows up and to the left.
            val aligns = listOf(
                1f to 1f, 0f to 1f, .5f to .5f, 1f to 0f, 0f to 0f, 0f to 0f
            )[pos]
            progress(0.4f)
            // Tiling is switched on only for index 5. In that case the anchor and alignment values
            // are still passed.
            val r = ImageOps.textWatermark(
                b, inputs.text("水印文字"), inputs.num("大小（占长边）", 0.045).toFloat(),
                inputs.int("透明度 0到255", 150), pos = coords, align = aligns,
                angle = inputs.num("倾斜角", 0.0).toFloat(), tile = pos == 5
            )
            saveBitmap(r, "${info.displayName.substringBeforeLast('.')}_水印.jpg", Bitmap.CompressFormat.JPEG, 92, "image/jpeg")
        },

        makeTool("mosaic", "马赛克遮挡", "按百分比框选打码，一次可以框好几处",
            listOf("masaike", "马赛克", "遮挡", "打码", "隐私"), "打码并导出", listOf(
                FieldSpec.Area("区域（百分比）", "8,8,40,14"),
                FieldSpec.Text("块大小（像素）", "16")
            )) {
            val b = bitmap()
            // Regions are converted to pixels against the decoded bitmap's size, not the file's
            // stored dimensions.
            val rects = parseRegions(inputs.raw("区域（百分比）"), b.width, b.height)
            // This catches input where every line failed to parse, and tells the user the expected
            // format.
            require(rects.isNotEmpty()) { "区域写成 x,y,宽,高 的百分比，多块用分号隔开" }
            // Block size is clamped to 2..200 pixels, so 0 or a huge value cannot reach pixelate.
            val block = inputs.int("块大小（像素）", 16).coerceIn(2, 200)
            // Each region is pixelated on the previous result, so overlapping regions build on
            // each other.
            var cur = b
            rects.forEachIndexed { i, r ->
                cur = ImageOps.pixelate(cur, block, r)
                // Progress runs over size+1 steps, leaving room for saving. With two regions it
                // reports 1/3, then 2/3.
                progress((i + 1f) / (rects.size + 1))
            }
            // The output is PNG, so the blocky edges are not softened by JPEG compression.
            saveBitmap(cur, "${info.displayName.substringBeforeLast('.')}_打码.png", Bitmap.CompressFormat.PNG, 100, "image/png") +
                    "\n已处理 ${rects.size} 块。坐标是「左上角 x,y,宽,高」，单位是画面百分比。\n" +
                    "注意：马赛克是遮挡不是加密，块太小时理论上还能被还原，敏感证件建议直接涂黑。"
        },

        makeTool("heal", "去水印修复", "把框里的内容糊成周围色调，去小台标够用",
            listOf("qushuiyin", "去水印", "修复", "涂抹", "补丁"), "修补并导出", listOf(
                FieldSpec.Area("区域（百分比）", "60,88,20,8"),
                FieldSpec.Text("糊的力度 4到200", "24")
            )) {
            val b = bitmap()
            // Only the first valid region is used; any further lines are ignored.
            val rect = parseRegions(inputs.raw("区域（百分比）"), b.width, b.height).firstOrNull()
                ?: error("区域写成 x,y,宽,高 的百分比")
            // The strength field is passed through without clamping, despite the range shown in
            // its label.
            val r = ImageOps.heal(b, rect, inputs.int("糊的力度 4到200", 24))
            saveBitmap(r, "${info.displayName.substringBeforeLast('.')}_修补.png", Bitmap.CompressFormat.PNG, 100, "image/png") +
                    "\n这是涂抹式修补，不生成内容：面积大或背景有结构时会留下一块糊。"
        },

        // ================= 抠图 =================

        makeTool("pixel", "像素风化", "整图按块降采样，做像素头像和海报",
            listOf("xiangsu", "像素风", "8bit", "块状"), "像素化", listOf(
                FieldSpec.Text("块大小（像素）", "14")
            )) {
            val b = bitmap()
            // The block size is passed through unclamped, unlike in the mosaic tool.
            val r = ImageOps.pixelate(b, inputs.int("块大小（像素）", 14))
            saveBitmap(r, "${info.displayName.substringBeforeLast('.')}_像素.png", Bitmap.CompressFormat.PNG, 100, "image/png")
        },

        makeTool("key", "抠图去背景", "颜色键控：绿幕、纯色底一步抠成透明",
            listOf("koutujian", "抠图", "去背景", "绿幕", "透明"), "抠成透明底", listOf(
                FieldSpec.Text("目标色（auto=取四角）", "auto"),
                FieldSpec.Text("容差 0.02~0.9", "0.28"),
                FieldSpec.Text("羽化 0~0.5", "0.12")
            )) {
            val b = bitmap()
            val raw = inputs.text("目标色（auto=取四角）")
            // A blank field or "auto" (case-insensitive) samples the border; anything else must be
            // a hex colour, and a bad value throws from parseHex.
            val color = if (raw.isBlank() || raw.equals("auto", true)) cornerColor(b) else parseHex(raw)
            val r = ImageOps.chromaKey(
                b, color, inputs.num("容差 0.02~0.9", 0.28).toFloat(), inputs.num("羽化 0~0.5", 0.12).toFloat()
            )
            // The colour is printed with its alpha byte masked off, for example 0xFF00FF00 shows
            // as "#00FF00".
            saveBitmap(r, "${info.displayName.substringBeforeLast('.')}_透明.png", Bitmap.CompressFormat.PNG, 100, "image/png") +
                    "\n扣掉的颜色是 ${"#%06X".format(color and 0xFFFFFF)}。\n" +
                    "背景有渐变时把容差调大；头发丝这类软边靠键控抠不干净。"
        },

        makeTool("wand", "魔棒抠图", "从种子点向外扩选相近颜色，适合背景不纯的图",
            listOf("mobang", "抠图", "扩选", "洪泛"), "抠掉选中区", listOf(
                FieldSpec.Text("种子点 X%", "2"),
                FieldSpec.Text("种子点 Y%", "2"),
                FieldSpec.Text("容差 1到180", "40")
            )) {
            val b = bitmap()
            // The seed is given as a percentage of the size. For example, 2% of a 4000 px wide
            // image is x = 80. The value is not clamped, so 100% lands one pixel past the last
            // column.
            val x = (inputs.num("种子点 X%", 2.0) / 100.0 * b.width).roundToInt()
            val y = (inputs.num("种子点 Y%", 2.0) / 100.0 * b.height).roundToInt()
            // The tolerance is passed through without clamping.
            val r = ImageOps.magicWand(b, x, y, inputs.int("容差 1到180", 40))
            saveBitmap(r, "${info.displayName.substringBeforeLast('.')}_魔棒.png", Bitmap.CompressFormat.PNG, 100, "image/png") +
                    "\n从 ($x, $y) 开始扩散。主体和背景撞色时会被一起抠掉，那种情况改用颜色键控。"
        },

        makeTool("bgswap", "换背景", "先抠掉底色，再压到纯色新背景上",
            listOf("huanbeijing", "换背景", "合成", "蓝底", "红底"), "换好并导出", listOf(
                FieldSpec.Choice("新背景", listOf("白", "蓝", "红", "灰")),
                FieldSpec.Text("容差 0.02~0.9", "0.3")
            )) {
            val b = bitmap()
            // The colours map in the same order as the choice labels. The default branch also
            // catches any index beyond 2.
            val bg = when (inputs.indexOf("新背景", listOf("白", "蓝", "红", "灰"))) {
                0 -> Color.WHITE; 1 -> Color.rgb(67, 109, 179)
                2 -> Color.rgb(197, 62, 62); else -> Color.rgb(224, 224, 226)
            }
            // The feather is fixed at 0.1, and the key colour always comes from the border
            // samples; this tool has no field to choose it.
            val cut = ImageOps.chromaKey(b, cornerColor(b), inputs.num("容差 0.02~0.9", 0.3).toFloat(), 0.1f)
            progress(0.6f)
            // The transparent areas left by keying are filled with the chosen solid colour, and
            // the result is saved as JPEG, which has no alpha.
            val r = ImageOps.flattenOntoColor(cut, bg)
            saveBitmap(r, "${info.displayName.substringBeforeLast('.')}_换底.jpg", Bitmap.CompressFormat.JPEG, 92, "image/jpeg") +
                    "\n想换成照片背景，先用「抠图去背景」出透明 PNG，再用「图片台标」那类叠加工具不合适用这里；这一步只做纯色。"
        },

        makeTool("idphoto", "证件照制作", "标准毫米尺寸 + 纯色底替换，按 300dpi 出片",
            listOf("zhengjianzhao", "证件照", "一寸", "二寸", "签证"), "生成证件照", listOf(
                FieldSpec.Choice("规格", listOf("一寸 25×35", "二寸 35×49", "小2寸 35×45", "护照 33×48", "签证 51×51")),
                FieldSpec.Choice("底色", listOf("白", "蓝", "红", "灰")),
                FieldSpec.Text("抠图容差", "0.3"),
                FieldSpec.Text("DPI", "300")
            )) {
            val b = bitmap()
            // This list is in the same order as the format labels.
            val specs = listOf(25 to 35, 35 to 49, 35 to 45, 33 to 48, 51 to 51)
            // The index from the format choice selects the millimetre size, so both lists must
            // stay in step.
            val mm = specs[inputs.indexOf("规格", listOf("一寸 25×35", "二寸 35×49", "小2寸 35×45", "护照 33×48", "签证 51×51"))]
            // DPI is clamped to 150..600 before computing pixels.
            val dpi = inputs.int("DPI", 300).coerceIn(150, 600)
            // Millimetres go to inches, then to pixels. At 300 dpi, 25 mm gives 25/25.4×300 ≈
            // 295.3 → 295, and 35 mm gives 413.4 → 413.
            val w = (mm.first / 25.4 * dpi).roundToInt()
            val h = (mm.second / 25.4 * dpi).roundToInt()
            val bg = when (inputs.indexOf("底色", listOf("白", "蓝", "红", "灰"))) {
                0 -> Color.WHITE; 1 -> Color.rgb(67, 109, 179)
                2 -> Color.rgb(197, 62, 62); else -> Color.rgb(224, 224, 226)
            }
            // 先按毫米比例居中裁，再抠底换色
            val cropped = ImageOps.cropAspect(b, mm.first.toFloat(), mm.second.toFloat())
            progress(0.5f)
            // The key colour is sampled from the cropped image, not the original, so its corners
            // are the ones that end up in the photo.
            val cut = ImageOps.chromaKey(cropped, cornerColor(cropped), inputs.num("抠图容差", 0.3).toFloat(), 0.1f)
            // Flattening happens before scaling, so filtered resampling blends against the solid
            // colour rather than against transparent pixels.
            val flat = ImageOps.flattenOntoColor(cut, bg)
            // Scaling to exactly w×h is safe because the crop already has the target aspect ratio.
            // The filter flag is true, so the resampling is smooth.
            val scaled = Bitmap.createScaledBitmap(flat, w, h, true)
            saveBitmap(
                scaled, "${info.displayName.substringBeforeLast('.')}_证件照${mm.first}x${mm.second}.jpg",
                Bitmap.CompressFormat.JPEG, 95, "image/jpeg"
            ) +
                    "\n${mm.first}×${mm.second} 毫米 @ ${dpi}dpi = ${w}×${h} 像素。\n" +
                    "背景按四角自动判定，人脸贴到背景边缘会被一起替换。"
        },

        makeTool("beauty", "美颜磨皮", "模糊层与原图混合，再轻锐化找回边缘",
            listOf("meiyan", "磨皮", "美颜", "皮肤"), "磨皮并导出", listOf(
                FieldSpec.Text("强度 0~1", "0.45")
            )) {
            val b = bitmap(); progress(0.3f)
            val r = ImageOps.beauty(b, inputs.num("强度 0~1", 0.45).toFloat())
            saveBitmap(r, "${info.displayName.substringBeforeLast('.')}_磨皮.jpg", Bitmap.CompressFormat.JPEG, 92, "image/jpeg") +
                    "\n是真糊皮，不生成细节：强度拉太高会像塑料，0.4 上下比较自然。"
        },

        // ================= 尺寸 =================

        makeTool("aspectcrop", "按比例裁切", "1:1 / 4:3 / 9:16 / 3:2 居中裁，不拉伸",
            listOf("bili", "比例", "方图", "竖图", "裁切"), "裁切并导出", listOf(
                FieldSpec.Choice("比例", listOf("1:1", "4:3", "3:4", "16:9", "9:16", "3:2", "2:3"))
            )) {
            val b = bitmap()
            val names = listOf("1:1", "4:3", "3:4", "16:9", "9:16", "3:2", "2:3")
            val ratios = listOf(
                1f to 1f, 4f to 3f, 3f to 4f, 16f to 9f, 9f to 16f, 3f to 2f, 2f to 3f
            )
            // names and ratios are parallel lists, and the chosen index selects from both.
            val idx = inputs.indexOf("比例", names)
            val r = ImageOps.cropAspect(b, ratios[idx].first, ratios[idx].second)
            // The colon in the label becomes "x" in the file name, for example "16:9" gives
            // "_16x9.jpg".
            saveBitmap(
                r, "${info.displayName.substringBeforeLast('.')}_${names[idx].replace(":", "x")}.jpg",
                Bitmap.CompressFormat.JPEG, 92, "image/jpeg"
            )
        },

        // ================= EXIF =================

        makeTool("exif", "EXIF 查看编辑", "读出全部标签，改拍摄时间/作者/版权后写回",
            listOf("exif", "元数据", "光圈", "快门", "iso"), "读取并写回", listOf(
                FieldSpec.Text("拍摄时间", ""),
                FieldSpec.Text("作者", ""),
                FieldSpec.Text("版权", ""),
                FieldSpec.Text("描述", "")
            )) {
            // The bytes are written to a temp file because ExifInterface can save attributes only
            // to a file it opened by path. The timestamp keeps the names of repeated runs apart.
            val tmp = temp("exif_${System.currentTimeMillis()}.jpg")
            tmp.outputStream().use { it.write(bytes()) }
            // The original tags are read here and stay untouched until saveAttributes runs below.
            val ex = ExifInterface(tmp.absolutePath)
            val pairs = listOf(
                ExifInterface.TAG_MAKE to "厂商", ExifInterface.TAG_MODEL to "机型",
                ExifInterface.TAG_DATETIME_ORIGINAL to "拍摄时间", ExifInterface.TAG_EXPOSURE_TIME to "快门",
                ExifInterface.TAG_F_NUMBER to "光圈", ExifInterface.TAG_FOCAL_LENGTH to "焦距",
                ExifInterface.TAG_ISO_SPEED_RATINGS to "ISO", ExifInterface.TAG_IMAGE_WIDTH to "宽",
                ExifInterface.TAG_IMAGE_LENGTH to "高", ExifInterface.TAG_ORIENTATION to "方向",
                ExifInterface.TAG_ARTIST to "作者", ExifInterface.TAG_COPYRIGHT to "版权",
                ExifInterface.TAG_IMAGE_DESCRIPTION to "描述",
                ExifInterface.TAG_GPS_LATITUDE to "GPS 纬", ExifInterface.TAG_GPS_LONGITUDE to "GPS 经"
            )
            // This list is built before any write, so the summary shows the original values. Tags
            // the file lacks are skipped.
            val shown = pairs.mapNotNull { (tag, name) -> ex.getAttribute(tag)?.let { "$name　$it" } }
            val writes = listOf(
                ExifInterface.TAG_DATETIME_ORIGINAL to "拍摄时间",
                ExifInterface.TAG_ARTIST to "作者",
                ExifInterface.TAG_COPYRIGHT to "版权",
                ExifInterface.TAG_IMAGE_DESCRIPTION to "描述"
            )
            // Blank fields are skipped, so an existing tag cannot be cleared from this form; it
            // can only be overwritten.
            for ((tag, field) in writes) {
                val v = inputs.text(field)
                if (v.isNotBlank()) ex.setAttribute(tag, v)
            }
            // This rewrites the temp file in place, and that file is what gets exported next. A
            // non-JPEG input can make the call throw, which ends the job with that error.
            ex.saveAttributes()

            val name = "${info.displayName.substringBeforeLast('.')}_exif.jpg"
            // The temp file is exported directly, with no bitmap decode or compression step in
            // between.
            val out = export(tmp, name, "image/jpeg", ExportKind.IMAGE)
            buildString {
                appendLine("原本有 ${shown.size} 项：")
                shown.forEach { appendLine(it) }
                appendLine("填过的字段已覆盖，没填的保持原样，画面字节没动。")
                append(out)
            }
        },

        makeTool("strip", "EXIF 无损抹除", "只删元数据段，画面一字节不动",
            listOf("exif", "清除", "隐私", "抹掉", "定位"), "清除并导出") {
            val bytes = bytes()
            // A null result means the bytes were not a JPEG this walker could parse, so the image
            // is re-encoded instead.
            val out = stripJpegSegments(bytes)
            // The fallback decodes the image and saves it as PNG. Metadata is not carried over
            // because only pixels are written.
            if (out == null) {
                val b = bitmap()
                saveBitmap(b, "${info.displayName.substringBeforeLast('.')}_干净.png", Bitmap.CompressFormat.PNG, 100, "image/png") +
                        "\n这个文件不是标准 JPEG（PNG、WebP 一般也不带 EXIF），走的是重编码，元数据随解码一起丢了。"
            } else {
                val name = "${info.displayName.substringBeforeLast('.')}_干净.jpg"
                // The stripped bytes go to a temp file so the same export path as the EXIF tool
                // can be used.
                val tmp = temp(name); tmp.outputStream().use { it.write(out) }
                val o = export(tmp, name, "image/jpeg", ExportKind.IMAGE)
                buildString {
                    // The saving is the difference between the input and output sizes, formatted
                    // by TimeFormat.bytes.
                    appendLine("${TimeFormat.bytes(bytes.size.toLong())} → ${TimeFormat.bytes(out.size.toLong())}，删掉 ${TimeFormat.bytes((bytes.size - out.size).toLong())} 元数据。")
                    appendLine("APP1(EXIF/ICC)、APPn 与 COM 段全去掉，SOI 到 SOS 之间的扫描数据原样保留。")
                    append(o)
                }
            }
        },

        makeTool("gps", "GPS 水印", "把拍摄经纬度和时间压在画面角上",
            listOf("gps", "水印", "定位", "打卡", "经纬度"), "压上水印", listOf(
                FieldSpec.Text("纬度（留空读 EXIF）", ""),
                FieldSpec.Text("经度（留空读 EXIF）", ""),
                FieldSpec.Text("额外文字", "")
            )) {
            // EXIF is read from a temp copy, since ExifInterface works on a file path here.
            val tmp = temp("gpsread_${System.currentTimeMillis()}.jpg")
            tmp.outputStream().use { it.write(bytes()) }
            val ex = ExifInterface(tmp.absolutePath)
            // Typed values take priority. A blank field falls back to the EXIF tag, and to an
            // empty string if the tag is missing.
            var lat = inputs.text("纬度（留空读 EXIF）")
            if (lat.isBlank()) lat = ex.getAttribute(ExifInterface.TAG_GPS_LATITUDE) ?: ""
            var lng = inputs.text("经度（留空读 EXIF）")
            if (lng.isBlank()) lng = ex.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) ?: ""
            // Plain decimals are tried first and DMS parsing second. The EXIF hemisphere ref is
            // applied even to a DMS string the user typed, but not to a decimal.
            val latF = lat.toDoubleOrNull() ?: dmsToDeg(lat, ex.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
            val lngF = lng.toDoubleOrNull() ?: dmsToDeg(lng, ex.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
            // If either coordinate is missing or unparseable, the job stops with guidance before
            // the bitmap is decoded.
            require(latF != null && lngF != null) { "这张图里没有可用的 GPS。手工填十进制经纬度（如 31.2304）再试一次。" }
            val b = bitmap()
            val time = ex.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: ""
            val extra = inputs.text("额外文字")
            // Blank time or extra text is dropped, so the watermark has one to three lines.
            val line = listOfNotNull(
                "GPS ${"%.5f".format(latF)}, ${"%.5f".format(lngF)}",
                time.ifBlank { null },
                extra.ifBlank { null }
            ).joinToString("\n")
            progress(0.5f)
            // The size fraction 0.026, alpha 210 and white colour are fixed. The anchor is
            // bottom-left with bottom-left alignment, so the lines stack upward from the corner.
            val r = ImageOps.textWatermark(
                b, line, .026f, 210, color = Color.WHITE,
                pos = .03f to .96f, align = 0f to 1f
            )
            saveBitmap(r, "${info.displayName.substringBeforeLast('.')}_gps.jpg", Bitmap.CompressFormat.JPEG, 92, "image/jpeg") +
                    "\n压上去的内容：\n$line"
        },

        // ================= 色卡 =================

        makeTool("palette", "色卡对比度检查", "两组色算 WCAG 比值，顺带取这张图的主色",
            listOf("duibi", "对比度", "色卡", "wcag", "无障碍"), "检查", listOf(
                FieldSpec.Text("前景色", "#1C1C1E"),
                FieldSpec.Text("背景色", "#FFFFFF"),
                FieldSpec.Text("主色个数", "6")
            )) {
            // Both colours must parse, or the job fails before the image is touched.
            val fg = parseHex(inputs.text("前景色"))
            val bg = parseHex(inputs.text("背景色"))
            val (cr, grade) = ImageOps.contrastRatio(fg, bg)
            // A failure while decoding or extracting the palette gives an empty list, so the
            // contrast result is still shown. The colour count is clamped to 3..8.
            val cols = runCatching { ImageOps.palette(bitmap(), inputs.int("主色个数", 6).coerceIn(3, 8)) }.getOrElse { emptyList() }
            buildString {
                appendLine("对比度 ${"%.2f".format(cr)}:1　$grade")
                appendLine("正文最低 4.5:1，大号文字和非文本控件最低 3:1。")
                if (cols.isNotEmpty()) {
                    appendLine("这张图的主色：" + cols.joinToString(" ") { "#%06X".format(it and 0xFFFFFF) })
                    append("拿它们逐个跟上面的背景比，低于 3:1 的组合就是隐患。")
                }
            }
        },

        // ================= 多图与画笔 =================

        liveTool(
            Category.IMAGE, "img.collage", "拼图", "宫格拼一张，列数、边长、缝隙、底色都能调",
            listOf("pintu", "拼图", "宫格", "九宫格", "海报墙")
        ) { CollageBody() },

        liveTool(
            Category.IMAGE, "img.stitch", "长截图拼接", "两张滚动截图自动找重叠行接成长图",
            listOf("changjietu", "拼接", "长图", "滚动截图")
        ) { StitchBody() },

        liveTool(
            Category.IMAGE, "img.hdr", "多张混合 HDR", "2–4 张同机位照片按平均或提亮混合",
            listOf("hdr", "混合", "包围曝光", "降噪", "堆栈")
        ) { HdrBody() },

        liveTool(
            Category.IMAGE, "img.gif", "动图导出", "把连拍的几张图做成 GIF，帧率宽度自选",
            listOf("dongtu", "gif", "动图", "连拍", "表情包")
        ) { GifBody() },

        liveTool(
            Category.IMAGE, "img.doodle", "涂鸦画笔贴纸", "手指画线、贴一行字，导出一张成品图",
            listOf("tuoya", "画笔", "贴纸", "标注", "圈重点")
        ) { DoodleCanvasBody() }
    )

    // ========================================================================
    // 涂鸦画笔：笔迹按画面比例记录，导出时按底图尺寸回放。
    // ========================================================================

    internal class PenStroke(val points: List<Pair<Float, Float>>, val color: Int, val widthRatio: Float)

    /** Android 的 ARGB 整数转 Compose 色。 */
    internal fun toComposeColor(v: Int): androidx.compose.ui.graphics.Color =
        androidx.compose.ui.graphics.Color(v.toLong() and 0xFFFFFFFFL or 0xFF00000000L)

    /**
     * In this body the state variables are delegated locals, so the gesture and export lambdas
     * read their current values directly.
     */
    @Composable
    private fun DoodleBody() {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        var base by remember { mutableStateOf<Bitmap?>(null) }
        // The committed strokes and the in-progress draft are separate lists. Only a draft with at
        // least two points is promoted on drag end.
        val strokes = remember { mutableStateOf(emptyList<PenStroke>()) }
        // Points are stored as fractions of the view size, not pixels.
        val draft = remember { mutableStateOf(emptyList<Pair<Float, Float>>()) }
        var colorIdx by remember { mutableIntStateOf(0) }
        var penRatio by remember { mutableFloatStateOf(0.012f) }
        var label by remember { mutableStateOf("这里是重点") }
        var labelPlaced by remember { mutableStateOf(false) }
        var msg by remember { mutableStateOf("") }
        // This starts at 1×1 so normalising a touch before the first onSizeChanged does not divide
        // by zero.
        var viewSize by remember { mutableStateOf(1f to 1f) }
        val palette = listOf(
            Color.rgb(255, 59, 48), Color.rgb(0, 122, 255), Color.rgb(52, 199, 89),
            Color.rgb(255, 204, 0), Color.rgb(28, 28, 30)
        )
        // Picking a new base image replaces the bitmap but keeps the strokes, which are
        // proportional and so land in the same relative place.
        val pick = rememberMediaPicker { u, _ -> base = Pickers.load(context, u, 1600) }

        Column {
            GroupCard {
                PrimaryButton(if (base == null) "选一张底图" else "换一张底图") { pick() }
            }
            GroupCard {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    palette.forEachIndexed { i, c ->
                        Box(
                            Modifier.padding(end = 10.dp)
                                .size(if (i == colorIdx) 32.dp else 26.dp)
                                .background(toComposeColor(c), CircleShape)
                                .clickable { colorIdx = i }
                        )
                    }
                }
                // Edits that do not parse as a float are ignored, and the field keeps showing the
                // last valid value.
                OutlinedTextField(
                    value = penRatio.toString(),
                    onValueChange = { v -> v.toFloatOrNull()?.let { penRatio = it } },
                    label = { Text("笔粗（占画面宽度）") },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                )
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    label = { Text("贴纸文字") },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                )
            }

            // The base image is drawn with FillBounds, so it stretches to this box. Fractional
            // stroke points therefore map to the same spots on the bitmap at export.
            Box(
                Modifier.fillMaxWidth().height(320.dp)
                    .background(tokens().fill, RoundedCornerShape(14.dp))
                    .onSizeChanged { viewSize = it.width.toFloat() to it.height.toFloat() }
                    .pointerInput(base, colorIdx, penRatio) {
                        // 笔迹点按控件尺寸归一化成 0~1 的比例
                        detectDragGestures(
                            onDragStart = { o ->
                                draft.value = listOf(o.x / viewSize.first to o.y / viewSize.second)
                            },
                            onDragEnd = {
                                if (draft.value.size > 1) {
                                    // The stroke records the colour and pen ratio in effect at
                                    // drag end. pointerInput is keyed on those values, so the
                                    // handler restarts and picks up changes.
                                    strokes.value = strokes.value + PenStroke(draft.value, palette[colorIdx], penRatio)
                                }
                                draft.value = emptyList()
                            },
                            onDrag = { change, _ ->
                                draft.value = draft.value +
                                        (change.position.x / viewSize.first to change.position.y / viewSize.second)
                            }
                        )
                    }
            ) {
                base?.let {
                    Image(it.asImageBitmap(), "底图", Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
                }
                Canvas(Modifier.matchParentSize()) {
                    // The draft is added as a stroke while a drag is in progress. Otherwise an
                    // empty placeholder is added, and the size check below skips it.
                    val all = strokes.value +
                            if (draft.value.size > 1) PenStroke(draft.value, palette[colorIdx], penRatio)
                            else PenStroke(emptyList(), 0, 0f)
                    for (s in all) {
                        if (s.points.size >= 2) {
                            val path = Path().apply {
                                moveTo(s.points.first().first * size.width, s.points.first().second * size.height)
                                s.points.drop(1).forEach { lineTo(it.first * size.width, it.second * size.height) }
                            }
                            // The stroke width is a fraction of the canvas width, so at 0.012 a
                            // 1000 px wide view draws 12 px lines.
                            drawPath(path, toComposeColor(s.color), style = Stroke(width = s.widthRatio * size.width))
                        }
                    }
                    // The label follows the current palette colour at draw time, not the colour
                    // chosen when it was placed.
                    if (labelPlaced) {
                        drawContext.canvas.nativeCanvas.drawText(
                            label, size.width * 0.08f, size.height * 0.9f,
                            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                textSize = size.height * 0.06f
                                color = palette[colorIdx]
                                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                                setShadowLayer(4f, 0f, 2f, Color.argb(170, 0, 0, 0))
                            }
                        )
                    }
                }
            }

            Row(Modifier.fillMaxWidth().padding(16.dp, 6.dp)) {
                // Undo removes only the last committed stroke and is disabled when none are left.
                PrimaryButton("撤销一笔", Modifier.weight(1f), strokes.value.isNotEmpty(), true) {
                    strokes.value = strokes.value.dropLast(1)
                }
                Spacer(Modifier.width(8.dp))
                PrimaryButton("贴文字", Modifier.weight(1f), true, true) {
                    labelPlaced = !labelPlaced
                }
            }
            Row(Modifier.fillMaxWidth().padding(16.dp, 6.dp)) {
                PrimaryButton("清空", Modifier.weight(1f), true, true) {
                    strokes.value = emptyList()
                    labelPlaced = false
                }
                Spacer(Modifier.width(8.dp))
                // The button is disabled while the message starts with "导出", which is only the
                // in-progress text. Success and error messages enable it again.
                PrimaryButton("导出这张", Modifier.weight(1f), !msg.startsWith("导出")) {
                    msg = "导出中…"
                    scope.launch {
                        msg = try {
                            val src = base ?: throw IllegalStateException("先选一张底图")
                            val uri = withContext(Dispatchers.IO) {
                                // A mutable ARGB_8888 copy is needed because
                                // android.graphics.Canvas can only draw into a mutable bitmap, and
                                // the copy leaves the displayed base untouched.
                                val out = src.copy(Bitmap.Config.ARGB_8888, true)
                                val canvas = android.graphics.Canvas(out)
                                val w = out.width.toFloat()
                                val h = out.height.toFloat()
                                for (s in strokes.value) {
                                    if (s.points.size >= 2) {
                                        val path = android.graphics.Path().apply {
                                            moveTo(s.points.first().first * w, s.points.first().second * h)
                                            s.points.drop(1).forEach { lineTo(it.first * w, it.second * h) }
                                        }
                                        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                            style = Paint.Style.STROKE
                                            color = s.color
                                            // The width uses the bitmap width, matching the
                                            // preview's use of the view width, so lines keep the
                                            // same relative thickness.
                                            strokeWidth = s.widthRatio * w
                                        })
                                    }
                                }
                                if (labelPlaced) {
                                    // The label uses the preview's 8%/90% position and
                                    // 6%-of-height size, scaled to the bitmap instead of the view.
                                    canvas.drawText(label, w * 0.08f, h * 0.9f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                        textSize = h * 0.06f
                                        color = palette[colorIdx]
                                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                                        setShadowLayer(4f, 0f, 2f, Color.argb(170, 0, 0, 0))
                                    })
                                }
                                // The URI returned by Pickers.saveBitmap becomes the value of
                                // withContext. Any exception from here up is turned into the
                                // failure message.
                                Pickers.saveBitmap(context, out, "doodle_${System.currentTimeMillis()}.png")
                            }
                            "已保存：$uri"
                        } catch (e: Exception) {
                            "没导出成功：${e.message}"
                        }
                    }
                }
            }
            if (msg.isNotEmpty()) {
                ResultBox(msg)
            }
            ResultBox("笔迹按画面比例记录，所以预览和导出的粗细一致。\n文字贴纸固定贴在底部，一次一条；要多条就导出后再进一次。")
        }
    }

    /** 涂鸦画笔：底图可不选（白纸 1080×1440），笔宽用滑条调，导出走处理队列。 */
    @Composable
    private fun DoodleCanvasBody() {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val base = remember { mutableStateOf<Bitmap?>(null) }
        val strokes = remember { mutableStateOf(emptyList<PenStroke>()) }
        val draft = remember { mutableStateOf(emptyList<Pair<Float, Float>>()) }
        val colorIdx = remember { mutableIntStateOf(0) }
        val penRatio = remember { mutableFloatStateOf(0.012f) }
        val label = remember { mutableStateOf("这里是重点") }
        val labelPlaced = remember { mutableStateOf(false) }
        val msg = remember { mutableStateOf("") }
        val viewSize = remember { mutableStateOf(1f to 1f) }
        val palette = listOf(
            Color.rgb(255, 59, 48), Color.rgb(0, 122, 255), Color.rgb(52, 199, 89),
            Color.rgb(255, 204, 0), Color.rgb(28, 28, 30)
        )
        // Pickers.load receives the picked URI and 1600, and its result replaces the base bitmap.
        val pick = rememberMediaPicker { u, _ -> base.value = Pickers.load(context, u, 1600) }

        Column {
            GroupCard {
                // The holders are passed as objects rather than read values, so these helpers see
                // the live state.
                DoodleBase(base.value, pick)
                DoodlePen(palette, colorIdx, penRatio, label)
            }
            // pointerInput is keyed on Unit, so the gesture block starts once. It gets the state
            // holders themselves rather than snapshots of their values.
            Box(
                Modifier.fillMaxWidth().height(320.dp)
                    .background(androidx.compose.ui.graphics.Color.White, RoundedCornerShape(14.dp))
                    .onSizeChanged { viewSize.value = it.width.toFloat() to it.height.toFloat() }
                    .pointerInput(Unit) { detectDoodleDrag(draft, viewSize, strokes, palette, colorIdx, penRatio) }
            ) {
                base.value?.let {
                    Image(it.asImageBitmap(), "底图", Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
                }
                Canvas(Modifier.matchParentSize()) {
                    // The draft is always added as a stroke in the current colour and pen width.
                    // Drafts with fewer than two points are skipped by the check below.
                    for (s in strokes.value + PenStroke(draft.value, palette[colorIdx.intValue], penRatio.floatValue)) {
                        if (s.points.size < 2) continue
                        val path = Path().apply {
                            moveTo(s.points.first().first * size.width, s.points.first().second * size.height)
                            s.points.drop(1).forEach { lineTo(it.first * size.width, it.second * size.height) }
                        }
                        // Round caps and joins smooth stroke ends and corners. The width is still
                        // a fraction of the canvas width.
                        drawPath(path, toComposeColor(s.color), style = Stroke(width = s.widthRatio * size.width,
                            cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                    // Here the label sits at 5% across and 92% down, with a larger shadow than in
                    // DoodleBody.
                    if (labelPlaced.value) {
                        drawContext.canvas.nativeCanvas.drawText(
                            label.value, size.width * 0.05f, size.height * 0.92f,
                            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                textSize = size.height * 0.06f
                                color = palette[colorIdx.intValue]
                                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                                setShadowLayer(6f, 0f, 3f, Color.argb(170, 0, 0, 0))
                            }
                        )
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(16.dp, 6.dp)) {
                PrimaryButton("撤销一笔", Modifier.weight(1f), strokes.value.isNotEmpty(), true) {
                    strokes.value = strokes.value.dropLast(1)
                }
                Spacer(Modifier.width(8.dp))
                PrimaryButton("贴文字", Modifier.weight(1f), true, true) { labelPlaced.value = !labelPlaced.value }
            }
            Row(Modifier.fillMaxWidth().padding(16.dp, 6.dp)) {
                PrimaryButton("清空", Modifier.weight(1f), true, true) {
                    strokes.value = emptyList()
                    labelPlaced.value = false
                }
                Spacer(Modifier.width(8.dp))
                // The button stays disabled while the message starts with "排队"; exportDoodle
                // decides when that message changes.
                PrimaryButton("导出这张", Modifier.weight(1f), !msg.value.startsWith("排队")) {
                    msg.value = "排队中…"
                    // exportDoodle gets the same holders used for drawing, so it reads the
                    // strokes, label and colour current when it runs, and reports through msg.
                    scope.launch { exportDoodle(context, strokes, base, labelPlaced, palette, colorIdx, label, msg) }
                }
            }
            // The result box appears only after an export has set a message.
            if (msg.value.isNotEmpty()) ResultBox(msg.value)
        }
    }
}
