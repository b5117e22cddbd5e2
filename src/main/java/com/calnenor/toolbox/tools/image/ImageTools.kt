package com.calnenor.toolbox.tools.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import androidx.exifinterface.media.ExifInterface
import android.util.Base64
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.FileJob
import com.calnenor.toolbox.ui.fileTool
import kotlin.math.abs

// 图像
object ImageTools {
    /**
     * Shared field spec for the longest-edge limit. The work blocks read it by passing this same
     * label string to job.inputs, so a changed label must be changed at those lookups too.
     */
    private val EDGE = FieldSpec.Text("最长边（像素，0=不变）", "1600")
    /**
     * Shared quality field used by convert, compress and base64img; each of them reads it through
     * the identical label string and applies its own clamp and fallback.
     */
    private val Q = FieldSpec.Text("质量（1–100）", "85")

    /**
     * Every tool factory is called once, when the object is first initialised, and the descriptors
     * are kept in this fixed order.
     */
    val list = listOf(
        info(),
        convert(),
        compress(),
        crop(),
        rotate(),
        grid(),
        watermark(),
        mosaic(),
        filterPreset(),
        adjust(),
        levels(),
        ascii(),
        palette(),
        base64img(),
        exifView(),
        exifStrip(),
        toPdf(),
        idPhoto(),
        rounded(),
        resize(),
        avgColor(),
    )

    /**
     * Reads only the image header, so no pixel buffer is allocated; the raw size comes from the
     * decoder and the rotated size, name, byte size and MIME come from job.info.
     */
    private fun info() = createTool(
        id = "img.info", title = "图片信息",
        summary = "尺寸、比例、体积、格式与估算打印尺寸",
        keywords = listOf("xinxi", "chicun", "分辨率"),
        button = "读取信息",
        work = { job ->
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            job.context.contentResolver.openInputStream(job.uri)?.use {
                // With inJustDecodeBounds the call returns no bitmap and only fills outWidth and
                // outHeight. If the stream cannot be opened or decoded, outWidth stays
                // non-positive and the require below throws with the message shown to the user.
                BitmapFactory.decodeStream(it, null, opt)
            }
            require(opt.outWidth > 0) { "读不到图片尺寸" }
            val w = opt.outWidth; val h = opt.outHeight
            val ratio = w.toDouble() / h
            buildString {
                appendLine("文件　　${job.info.displayName}")
                // First pair is the stored pixel size; the bracket shows the rotation from
                // job.info and the size after applying it, so a portrait phone photo can read
                // 4000×3000 then 3000×4000.
                appendLine("尺寸　　${w}×${h}（${job.info.rotationDegrees}° 旋转后 ${job.info.displayWidth}×${job.info.displayHeight}）")
                // nearest picks the common ratio with the smallest absolute difference, e.g. 1.4
                // is 0.067 from 4:3 and 0.1 from 3:2, so it prints 4:3.
                appendLine("比例　　${"%.4f".format(ratio)}　${nearest(ratio)}")
                appendLine("体积　　${TimeFormat.bytes(job.info.sizeBytes)}")
                appendLine("格式　　${job.info.mime.ifBlank { "unknown" }}")
                // Total pixels in millions, e.g. 4000×3000 gives 12.00.
                appendLine("总像素　${"%.2f".format(w * h / 1_000_000.0)} 百万")
                // Pixels divided by 300 give inches, times 2.54 gives centimetres, so 3000 px
                // prints as 25.4 cm.
                append("300dpi 打印　${"%.1f".format(w / 300.0 * 2.54)}×${"%.1f".format(h / 300.0 * 2.54)} 厘米")
            }
        })

    /**
     * Re-encodes to the chosen format under the same base name with a new extension; "photo.heic"
     * becomes "photo.png", and a name without a dot keeps its full text before the new extension.
     */
    private fun convert() = createTool(
        id = "img.convert", title = "图片格式转换",
        summary = "PNG / JPEG / WebP 互转，透明通道自动处理",
        keywords = listOf("geshi", "zhuanhuan", "png", "jpg", "webp"),
        button = "转换",
        fields = listOf(FieldSpec.Choice("目标格式", listOf("PNG", "JPEG", "WebP")), Q),
        work = { job ->
            val fmt = job.inputs.indexOf("目标格式", listOf("PNG", "JPEG", "WebP"))
            var bmp = job.bitmap()
            val q = job.inputs.int("质量（1–100）", 90).coerceIn(1, 100)
            if (fmt == 1 && bmp.hasAlpha()) {    // JPEG 不支持透明，铺白再出
                // Draws the source over a white ARGB_8888 canvas, so partly or fully transparent
                // pixels are alpha-blended onto white before JPEG encoding.
                val flat = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
                android.graphics.Canvas(flat).apply { drawColor(Color.WHITE); drawBitmap(bmp, 0f, 0f, null) }
                bmp = flat
            }
            val (cf, ext, mime) = when (fmt) {
                // PNG is lossless, so Bitmap.compress ignores the quality value here; q only
                // matters for JPEG and WebP.
                0 -> Triple(Bitmap.CompressFormat.PNG, "png", "image/png")
                1 -> Triple(Bitmap.CompressFormat.JPEG, "jpg", "image/jpeg")
                else -> Triple(runCatching { Bitmap.CompressFormat.WEBP_LOSSY }.getOrDefault(Bitmap.CompressFormat.WEBP), "webp", "image/webp")
            }
            job.saveBitmap(bmp, job.info.displayName.substringBeforeLast('.') + "." + ext, cf, q, mime)
        })

    /**
     * Quality is clamped to 1–95 even though the field allows 100. The edge value, or 4096 when it
     * is 0, is passed to job.bitmap, and the result is then scaled again if its longest side is
     * still over the edge.
     */
    private fun compress() = createTool(
        id = "img.compress", title = "压缩图片",
        summary = "按最长边缩放 + 质量压，显示前后体积",
        keywords = listOf("yasuo", "压缩", "变小", "瘦身"),
        button = "压缩",
        fields = listOf(EDGE, Q),
        work = { job ->
            val edge = job.inputs.int("最长边（像素，0=不变）", 1600)
            val q = job.inputs.int("质量（1–100）", 80).coerceIn(1, 95)
            var bmp = job.bitmap(if (edge > 0) edge else 4096)
            if (edge > 0 && maxOf(bmp.width, bmp.height) > edge) {
                // One factor for both axes keeps the aspect ratio, e.g. 4000×3000 with edge 1600
                // gives s = 0.4 and 1600×1200; coerceAtLeast(1) stops a very thin image from
                // rounding to a zero-size side.
                val s = edge.toFloat() / maxOf(bmp.width, bmp.height)
                bmp = Bitmap.createScaledBitmap(bmp, (bmp.width*s).toInt().coerceAtLeast(1), (bmp.height*s).toInt().coerceAtLeast(1), true)
            }
            val before = job.info.sizeBytes
            val out = job.saveBitmap(bmp, job.info.displayName.substringBeforeLast('.') + "_压缩.jpg",
                Bitmap.CompressFormat.JPEG, q, "image/jpeg", ExportKind.IMAGE)
            val after = job.temp(job.info.displayName.substringBeforeLast('.') + "_压缩.jpg").length()
            out + "\n原 ${TimeFormat.bytes(before)} → 新 ${TimeFormat.bytes(after)}（比例只作参考）"
        })

    /**
     * Finds the largest box of the chosen ratio that fits, starting from full width and shrinking
     * to full height if too tall. The position percentages place it within the spare space:
     * 4000×3000 at 16:9 gives 4000×2250, and at 50% vertical y = 750 × 0.5 = 375. The coerceIn
     * calls keep x and y inside the image, and the result is always saved as PNG.
     */
    private fun crop() = createTool(
        id = "img.crop", title = "图片裁剪",
        summary = "按比例或百分比裁，支持常用构图比例",
        keywords = listOf("caijian", "裁剪", "比例"),
        button = "裁剪",
        fields = listOf(
            FieldSpec.Choice("比例", listOf("自由", "1:1 方形", "4:3", "16:9", "9:16 竖屏", "3:4 证件")),
            FieldSpec.Text("水平位置（0–100）", "50"),
            FieldSpec.Text("垂直位置（0–100）", "50"),
        ),
        work = { job ->
            val bmp = job.bitmap()
            val ratio = when (job.inputs.indexOf("比例", listOf("自由","1:1 方形","4:3","16:9","9:16 竖屏","3:4 证件"))) {
                // Ratios are width over height; "自由" uses the image's own ratio, which gives the
                // full image at offset 0,0.
                1 -> 1.0; 2 -> 4.0/3; 3 -> 16.0/9; 4 -> 9.0/16; 5 -> 3.0/4
                else -> bmp.width.toDouble() / bmp.height
            }
            val hx = job.inputs.int("水平位置（0–100）", 50).coerceIn(0, 100) / 100f
            val vy = job.inputs.int("垂直位置（0–100）", 50).coerceIn(0, 100) / 100f
            var w = bmp.width; var h = (w / ratio).toInt()
            if (h > bmp.height) { h = bmp.height; w = (h * ratio).toInt() }
            val x = ((bmp.width - w) * hx).toInt().coerceIn(0, bmp.width - w)
            val y = ((bmp.height - h) * vy).toInt().coerceIn(0, bmp.height - h)
            val out = Bitmap.createBitmap(bmp, x, y, w, h)
            job.saveBitmap(out, job.info.displayName.substringBeforeLast('.') + "_裁.png")
        })

    /**
     * Applies one Matrix step chosen by index; an index outside the branches leaves the identity
     * matrix, so the image is copied unchanged.
     */
    private fun rotate() = createTool(
        id = "img.rotate", title = "旋转与翻转",
        summary = "90/180/270 度与水平、垂直镜像",
        keywords = listOf("xuanzhuan", "fanzhuan", "镜像"),
        button = "处理",
        fields = listOf(FieldSpec.Choice("动作", listOf("顺时针 90°","180°","逆时针 90°","水平镜像","垂直镜像"))),
        work = { job ->
            val bmp = job.bitmap()
            val m = Matrix()
            when (job.inputs.indexOf("动作", listOf("顺时针 90°","180°","逆时针 90°","水平镜像","垂直镜像"))) {
                // 270° clockwise is the same as 90° counter-clockwise. createBitmap with a matrix
                // sizes the output to the transformed bounds, so 90 and 270 swap width and height,
                // and filter = true smooths any resampling.
                0 -> m.postRotate(90f); 1 -> m.postRotate(180f); 2 -> m.postRotate(270f)
                // A negative scale on one axis mirrors the image; createBitmap moves the result
                // back so it starts at 0,0.
                3 -> m.postScale(-1f, 1f); 4 -> m.postScale(1f, -1f)
            }
            val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            job.saveBitmap(out, job.info.displayName.substringBeforeLast('.') + "_转.png")
        })

    /**
     * Crops the centred square of side min(width, height), cuts it into cols × rows pieces, saves
     * each as PNG in a temp file and exports it separately; the result lists each export result on
     * its own line.
     */
    private fun grid() = createTool(
        id = "img.grid", title = "九宫格切图",
        summary = "切成 3×3 / 2×2 / 4×4 张方图，发朋友圈拼图用",
        keywords = listOf("jiugongge", "切图", "九宫格"),
        button = "切分",
        fields = listOf(FieldSpec.Choice("格数", listOf("3×3","2×2","4×4","1×3 竖切","3×1 横切"))),
        work = { job ->
            val bmp = job.bitmap()
            val (cols, rows) = when (job.inputs.indexOf("格数", listOf("3×3","2×2","4×4","1×3 竖切","3×1 横切"))) {
                // Pairs are (cols, rows); the 1×3 and 3×1 choices give pieces that are strips, not
                // squares.
                1 -> 2 to 2; 2 -> 4 to 4; 3 -> 1 to 3; 4 -> 3 to 1
                else -> 3 to 3
            }
            // 裁成正方形再切
            val side = minOf(bmp.width, bmp.height)
            val sq = Bitmap.createBitmap(bmp, (bmp.width-side)/2, (bmp.height-side)/2, side, side)
            val cw = side / cols; val ch = side / rows
            val produced = buildList {
                // Row-major order, so pieces are numbered left to right, then top to bottom.
                for (r in 0 until rows) for (c in 0 until cols) {
                    // Integer division may leave a few pixels, so the last column and last row
                    // take the remainder: side 1000 with 3 columns gives widths 333, 333 and 334,
                    // and the pieces always cover the whole square.
                    val piece = Bitmap.createBitmap(sq, c*cw, r*ch,
                        if (c==cols-1) side-(cols-1)*cw else cw,
                        if (r==rows-1) side-(rows-1)*ch else ch)
                    // Index r*cols+c+1 numbers pieces from 1, e.g. row 1, column 2 of a 3×3 grid
                    // is piece 6.
                    val tmp = job.temp("${job.info.displayName.substringBeforeLast('.')}_${r*cols+c+1}.png")
                    tmp.outputStream().use { piece.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    add(job.export(tmp, "${job.info.displayName.substringBeforeLast('.')}_${r*cols+c+1}.png", "image/png", ExportKind.IMAGE))
                }
            }
            "切成 ${rows*cols} 张（${side}px 居中方形）\n" + produced.joinToString("\n") { it.toString() }
        })

    /**
     * Draws white text with a soft dark shadow into a mutable ARGB_8888 copy of the image, either
     * once at a corner or centre, or repeated over a rotated grid, and saves the result as PNG.
     */
    private fun watermark() = createTool(
        id = "img.watermark", title = "文字水印",
        summary = "在角落或平铺加文字，透明度、字号、颜色可调",
        keywords = listOf("shuiyin", "水印", "文字"),
        button = "加水印",
        fields = listOf(
            FieldSpec.Text("水印文字", "示例应用"),
            FieldSpec.Text("字号（相对宽度 %）", "4"),
            FieldSpec.Choice("位置", listOf("右下","左下","居中","平铺")),
            FieldSpec.Text("不透明度（%）", "45"),
        ),
        work = { job ->
            val bmp = job.bitmap().copy(Bitmap.Config.ARGB_8888, true)
            val text = job.inputs.text("水印文字").ifBlank { "© 示例应用" }
            val size = job.inputs.num("字号（相对宽度 %）", 4.0).coerceIn(0.5, 30.0)
            val alpha = job.inputs.int("不透明度（%）", 45).coerceIn(1, 100) * 255 / 100
            val pos = job.inputs.indexOf("位置", listOf("右下","左下","居中","平铺"))
            val c = android.graphics.Canvas(bmp)
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Opacity percent maps onto 0–255, so 45 becomes 45 × 255 / 100 = 114.
                color = Color.WHITE; this.alpha = alpha
                // Text size scales with image width, so the mark keeps its proportion: 2000 px
                // wide at 4% gives 80 px text.
                textSize = bmp.width * size.toFloat() / 100f
                setShadowLayer(4f, 0f, 1f, Color.argb(140, 0, 0, 0))
            }
            val tw = p.measureText(text); val th = p.textSize
            when (pos) {
                // drawText takes a baseline y, so bottom corners sit 0.6 × text size in from both
                // edges, with the text width subtracted for the right side.
                0 -> c.drawText(text, bmp.width - tw - th*0.6f, bmp.height - th*0.6f, p)
                1 -> c.drawText(text, th*0.6f, bmp.height - th*0.6f, p)
                // Centre is horizontal from the measured width; vertically the baseline sits half
                // a text height below the middle, which roughly centres the glyphs.
                2 -> c.drawText(text, (bmp.width - tw)/2f, (bmp.height + th)/2f, p)
                else -> {
                    // A second Canvas over the same bitmap is rotated −30° around the centre, so
                    // the upright corner placements above are not affected.
                    val cc = android.graphics.Canvas(bmp)
                    cc.rotate(-30f, bmp.width/2f, bmp.height/2f)
                    // Starting at negative offsets and running to 1.6× the image size lets the
                    // rotated rows reach the corners that rotation would otherwise leave empty.
                    var y = -th
                    while (y < bmp.height*1.6f) { var x = -tw;
                        // Each copy is followed by a gap of 2.5 text heights, and rows are 3 text
                        // heights apart.
                        while (x < bmp.width*1.6f) { cc.drawText(text, x, y, p); x += tw + 2.5f*th }
                        y += 3f*th }
                }
            }
            job.saveBitmap(bmp, job.info.displayName.substringBeforeLast('.') + "_水印.png")
        })

    /**
     * Both effects shrink the image and scale it back to its original size; mosaic turns filtering
     * off so blocks keep hard edges, blur turns it on so they blend.
     */
    private fun mosaic() = createTool(
        id = "img.mosaic", title = "马赛克与模糊",
        summary = "整图像素化或高斯模糊，用来挡脸挡码",
        keywords = listOf("masaike", "mosaic", "打码", "模糊"),
        button = "处理",
        fields = listOf(FieldSpec.Choice("方式", listOf("马赛克","像素化（细）","模糊","强模糊"))),
        work = { job ->
            val bmp = job.bitmap()
            val mode = job.inputs.indexOf("方式", listOf("马赛克","像素化（细）","模糊","强模糊"))
            when (mode) {
                0, 1 -> {
                    // Block size in source pixels; 1000×750 at block 22 shrinks to 45×34, so each
                    // kept pixel covers about 22 px.
                    val block = if (mode == 0) 22 else 8
                    val sw = (bmp.width/block).coerceAtLeast(1); val sh = (bmp.height/block).coerceAtLeast(1)
                    // filter = false gives nearest-neighbour sampling, so each small pixel becomes
                    // a solid square when enlarged.
                    val small = Bitmap.createScaledBitmap(bmp, sw, sh, false)
                    val out = Bitmap.createScaledBitmap(small, bmp.width, bmp.height, false)
                    job.saveBitmap(out, job.info.displayName.substringBeforeLast('.') + "_码.png")
                }
                else -> {
                    // 模糊：按半径降采样再放大，半径越大越糊
                    val r = if (mode == 2) 12 else 30
                    // The enlarged blurred bitmap is drawn into this new ARGB_8888 bitmap, which
                    // is what gets saved.
                    val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
                    val c = android.graphics.Canvas(out)
                    val tiny = Bitmap.createScaledBitmap(bmp, (bmp.width/r).coerceAtLeast(1),
                        (bmp.height/r).coerceAtLeast(1), true)
                    // Bilinear filtering on both passes spreads each small pixel over its
                    // neighbours; a larger r shrinks further first, so the image is softer.
                    c.drawBitmap(Bitmap.createScaledBitmap(tiny, bmp.width, bmp.height, true), 0f, 0f, null)
                    job.saveBitmap(out, job.info.displayName.substringBeforeLast('.') + "_糊.png")
                }
            }
        })

    /**
     * Builds one 4×5 ColorMatrix per preset and draws the image through it into a new ARGB_8888
     * bitmap. Rows give R, G, B and A, each as weights of the input R, G, B, A plus a fifth offset
     * in 0–255 units. Every preset, including the last one, works on each pixel alone.
     */
    private fun filterPreset() = createTool(
        id = "img.filter", title = "滤镜预设",
        summary = "黑白、复古、冷色、锐化等 10 种 ColorMatrix 滤镜",
        keywords = listOf("lvjing", "filter", "黑白", "复古"),
        button = "套滤镜",
        fields = listOf(FieldSpec.Choice("滤镜", listOf(
            "黑白","高对比黑白","复古","冷色","暖色","鲜艳","褪色","反相","棕褐","锐化"))),
        work = { job ->
            val bmp = job.bitmap()
            val cm = when (job.inputs.indexOf("滤镜", listOf(
                "黑白","高对比黑白","复古","冷色","暖色","鲜艳","褪色","反相","棕褐","锐化"))) {
                // Saturation 0 turns each pixel into its weighted grey.
                0 -> ColorMatrix().apply { setSaturation(0f) }
                // preConcat puts the desaturation first, then contrast 1.6 with offset −40, so
                // grey 128 becomes 1.6 × 128 − 40 = 164.8.
                1 -> ColorMatrix(floatArrayOf(1.6f,0f,0f,0f,-40f, 0f,1.6f,0f,0f,-40f, 0f,0f,1.6f,0f,-40f, 0f,0f,0f,1f,0f)).apply { preConcat(ColorMatrix().apply { setSaturation(0f) }) }
                // Mixes a little of the other channels into each and adds small warm offsets; blue
                // is cut to 0.6 of itself.
                2 -> ColorMatrix(floatArrayOf(.9f,.15f,.05f,0f,18f, .1f,.8f,.05f,0f,12f, .08f,.12f,.6f,0f,6f, 0f,0f,0f,1f,0f))
                3 -> ColorMatrix(floatArrayOf(.85f,0f,.1f,0f,0f, 0f,.95f,.08f,0f,0f, 0f,.08f,1.15f,0f,12f, 0f,0f,0f,1f,0f))
                4 -> ColorMatrix(floatArrayOf(1.15f,0f,0f,0f,12f, 0f,1f,0f,0f,4f, 0f,0f,.82f,0f,0f, 0f,0f,0f,1f,0f))
                5 -> ColorMatrix().apply { setSaturation(1.5f) }
                // Scales every channel by 0.82 and adds 32, lifting blacks to 32 and lowering
                // white to about 241, which flattens contrast.
                6 -> ColorMatrix(floatArrayOf(.82f,0f,0f,0f,32f, 0f,.82f,0f,0f,32f, 0f,0f,.82f,0f,32f, 0f,0f,0f,1f,0f))
                // Each channel becomes 255 minus itself; alpha is kept.
                7 -> ColorMatrix(floatArrayOf(-1f,0f,0f,0f,255f, 0f,-1f,0f,0f,255f, 0f,0f,-1f,0f,255f, 0f,0f,0f,1f,0f))
                // The widely used sepia weights, where each output channel is a weighted sum of
                // the input red, green and blue.
                8 -> ColorMatrix(floatArrayOf(.393f,.769f,.189f,0f,0f, .349f,.686f,.168f,0f,0f, .272f,.534f,.131f,0f,0f, 0f,0f,0f,1f,0f))
                else -> ColorMatrix(floatArrayOf(2f,-.3f,-.3f,0f,0f, -.3f,2f,-.3f,0f,0f, -.3f,-.3f,2f,0f,0f, 0f,0f,0f,1f,0f))
            }
            val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            android.graphics.Canvas(out).drawBitmap(bmp, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(cm) })
            job.saveBitmap(out, job.info.displayName.substringBeforeLast('.') + "_滤镜.png")
        })

    /**
     * The three values are not clamped. Brightness is added as a raw offset in 0–255 units, and
     * contrast and saturation become factors 1 + value/100. sat.preConcat(cm) applies contrast and
     * brightness first and saturation after. Contrast scales around 0, not mid-grey: with contrast
     * 10 and brightness 10, a channel of 100 becomes 1.1 × 100 + 10 = 120.
     */
    private fun adjust() = createTool(
        id = "img.adjust", title = "亮度对比度与饱和",
        summary = "三档滑杆，数值可正可负",
        keywords = listOf("liangdu", "duibidu", "饱和度", "调色"),
        button = "调整",
        fields = listOf(
            FieldSpec.Text("亮度（-100~100）", "10"),
            FieldSpec.Text("对比度（-100~100）", "10"),
            FieldSpec.Text("饱和度（-100~100）", "0"),
        ),
        work = { job ->
            val bmp = job.bitmap()
            val b = job.inputs.num("亮度（-100~100）").toFloat()
            val c = 1f + job.inputs.num("对比度（-100~100）").toFloat()/100f
            val s = 1f + job.inputs.num("饱和度（-100~100）").toFloat()/100f
            val sat = ColorMatrix(); sat.setSaturation(s)
            val cm = ColorMatrix(floatArrayOf(c,0f,0f,0f,b, 0f,c,0f,0f,b, 0f,0f,c,0f,b, 0f,0f,0f,1f,0f))
            sat.preConcat(cm)
            val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            android.graphics.Canvas(out).drawBitmap(bmp, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(sat) })
            job.saveBitmap(out, job.info.displayName.substringBeforeLast('.') + "_调.png")
        })

    /**
     * Works on the raw pixel array: the black point is clamped to 0–254 and the white point to at
     * least one above it, so hi − lo is never zero. Mode 0 stretches each channel, and modes 1 and
     * 2 threshold luminance at the midpoint.
     */
    private fun levels() = createTool(
        id = "img.levels", title = "色阶与阈值",
        summary = "把输入黑白场压到指定区间，做二值化或增强层次",
        keywords = listOf("sejie", "yuzhi", "色阶", "二值"),
        button = "处理",
        fields = listOf(
            FieldSpec.Text("黑场（0–255）", "20"),
            FieldSpec.Text("白场（0–255）", "235"),
            FieldSpec.Choice("模式", listOf("色阶拉伸", "二值化", "反相二值")),
        ),
        work = { job ->
            val bmp = job.bitmap()
            val lo = job.inputs.int("黑场（0–255）", 20).coerceIn(0, 254)
            val hi = job.inputs.int("白场（0–255）", 235).coerceIn(lo + 1, 255)
            val mode = job.inputs.indexOf("模式", listOf("色阶拉伸", "二值化", "反相二值"))
            val w = bmp.width; val h = bmp.height
            val px = IntArray(w * h); bmp.getPixels(px, 0, w, 0, 0, w, h)
            val mid = (lo + hi) / 2
            for (k in px.indices) {
                // ushr keeps the top byte as an unsigned alpha value, so alpha survives both modes
                // unchanged.
                val a = px[k] ushr 24
                var r = px[k] shr 16 and 0xff; var g = px[k] shr 8 and 0xff; var b = px[k] and 0xff
                if (mode == 0) {
                    // Linear stretch of lo–hi onto 0–255 with clamping: with lo 20 and hi 235, 128
                    // gives 108 × 255 / 215 = 128, and 10 goes negative and clamps to 0.
                    r = ((r - lo) * 255 / (hi - lo)).coerceIn(0, 255)
                    g = ((g - lo) * 255 / (hi - lo)).coerceIn(0, 255)
                    b = ((b - lo) * 255 / (hi - lo)).coerceIn(0, 255)
                } else {
                    // Integer luminance with 0.299/0.587/0.114 weights, scaled by 1000 to avoid
                    // floats.
                    val lum = (r * 299 + g * 587 + b * 114) / 1000
                    // With the defaults mid is (20 + 235) / 2 = 127, so luminance 128 gives white
                    // in mode 1 and black in mode 2.
                    val bw = if (mode == 1) (if (lum > mid) 255 else 0) else (if (lum > mid) 0 else 255)
                    r = bw; g = bw; b = bw
                }
                // Packs alpha, red, green and blue back into one ARGB int.
                px[k] = a shl 24 or (r shl 16) or (g shl 8) or b
            }
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            out.setPixels(px, 0, w, 0, 0, w, h)
            job.saveBitmap(out, job.info.displayName.substringBeforeLast('.') + "_色阶.png")
        })

    /**
     * Enlarges the canvas by the border on each side, paints a white rounded rectangle as the
     * border, then draws the image clipped to a rounded rectangle inset by the border. The radius
     * is a share of the short side: 1000×800 at 8% gives 64 px.
     */
    private fun rounded() = createTool(
        id = "img.rounded", title = "圆角与描边",
        summary = "给图片加圆角、白边或阴影底板，做卡片图",
        keywords = listOf("yuanjiao", "圆角", "描边"),
        button = "生成",
        fields = listOf(
            FieldSpec.Text("圆角（占短边 %）", "8"),
            FieldSpec.Text("描边（像素，0=无）", "12"),
        ),
        work = { job ->
            val bmp = job.bitmap()
            val rp = job.inputs.num("圆角（占短边 %）", 8.0).toFloat() / 100f
            val border = job.inputs.int("描边（像素，0=无）", 0).coerceIn(0, 200)
            val rad = minOf(bmp.width, bmp.height) * rp
            val out = Bitmap.createBitmap(bmp.width + border * 2, bmp.height + border * 2, Bitmap.Config.ARGB_8888)
            val c = android.graphics.Canvas(out)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            if (border > 0) {
                // The outer fill is only drawn when a border is asked for; otherwise the corners
                // outside the clip stay transparent in the PNG.
                p.color = Color.WHITE
                // The outer radius is rad + border, so the outer curve shares its centres with the
                // inner one and the border stays even in width around the corners.
                c.drawRoundRect(RectF(0f, 0f, out.width.toFloat(), out.height.toFloat()),
                    rad + border, rad + border, p)
            }
            val path = Path().apply {
                // Inner rectangle is the exact area the bitmap is drawn into, offset by the
                // border.
                val r2 = RectF(border.toFloat(), border.toFloat(),
                    (bmp.width + border).toFloat(), (bmp.height + border).toFloat())
                // clipPath with this path masks the image corners; save and restore below limit
                // the clip to that one drawBitmap.
                addRoundRect(r2, rad, rad, Path.Direction.CW)
            }
            p.reset(); p.isAntiAlias = true
            c.save(); c.clipPath(path)
            c.drawBitmap(bmp, border.toFloat(), border.toFloat(), null)
            c.restore()
            job.saveBitmap(out, job.info.displayName.substringBeforeLast('.') + "_圆角.png")
        })

    /**
     * At least one target size must be positive, or check throws. A missing side is derived from
     * the image ratio: 4000×3000 with width 1080 gives height 3000 × 1080 / 4000 = 810. The file
     * is named from the requested size in every mode.
     */
    private fun resize() = createTool(
        id = "img.resize", title = "精确缩放",
        summary = "按倍数或指定宽高清，保持比例或强制拉伸",
        keywords = listOf("suofang", "缩放", "尺寸"),
        button = "缩放",
        fields = listOf(
            FieldSpec.Text("目标宽（0=按比例）", "1080"),
            FieldSpec.Text("目标高（0=按比例）", "0"),
            FieldSpec.Choice("方式", listOf("保持比例", "强制拉伸", "留白适配")),
        ),
        work = { job ->
            val bmp = job.bitmap(6000)
            var tw = job.inputs.int("目标宽（0=按比例）", 1080)
            var th = job.inputs.int("目标高（0=按比例）", 0)
            check(tw > 0 || th > 0) { "至少填一个目标尺寸" }
            if (tw <= 0) tw = (bmp.width.toFloat() * th / bmp.height).toInt()
            if (th <= 0) th = (bmp.height.toFloat() * tw / bmp.width).toInt()
            val mode = job.inputs.indexOf("方式", listOf("保持比例", "强制拉伸", "留白适配"))
            when (mode) {
                // Stretches to exactly tw × th, ignoring the aspect ratio.
                1 -> {
                    val out = Bitmap.createScaledBitmap(bmp, tw, th, true)
                    job.saveBitmap(out, "${tw}x${th}.png")
                }
                // Fits the whole image inside tw × th on a white canvas and centres it, so the
                // output is exactly the requested size, with white bands on the sides that do not
                // match.
                2 -> {
                    val out = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
                    val c = android.graphics.Canvas(out); c.drawColor(Color.WHITE)
                    // The smaller of the two factors makes the image fit in both directions.
                    val s = minOf(tw.toFloat() / bmp.width, th.toFloat() / bmp.height)
                    val dw = bmp.width * s; val dh = bmp.height * s
                    c.drawBitmap(bmp, null, RectF((tw - dw) / 2, (th - dh) / 2, (tw + dw) / 2, (th + dh) / 2),
                        Paint(Paint.FILTER_BITMAP_FLAG))
                    job.saveBitmap(out, "${tw}x${th}.png")
                }
                else -> {
                    // Same fit factor as the padded mode, but the output takes the scaled image's
                    // own size, which can be smaller than tw × th on one side.
                    val s = minOf(tw.toFloat() / bmp.width, th.toFloat() / bmp.height)
                    val out = Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt().coerceAtLeast(1),
                        (bmp.height * s).toInt().coerceAtLeast(1), true)
                    job.saveBitmap(out, "${tw}x${th}.png")
                }
            }
        })

    /**
     * Samples job.bitmap(300) and reports the mean colour and the pixels of lowest and highest
     * luminance. The pixel array must be non-empty, since px[0] seeds both extremes.
     */
    private fun avgColor() = createTool(
        id = "img.avgcolor", title = "平均色与主色",
        summary = "整图平均色、最亮最暗像素与灰点",
        keywords = listOf("junjunzhi", "平均色", "取色"),
        button = "计算",
        work = { job ->
            val bmp = job.bitmap(300)
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            var r = 0L; var g = 0L; var b = 0L
            var darkest = px[0]; var brightest = px[0]
            for (c in px) {
                // Sums are Long so adding many 0–255 values cannot overflow; alpha is ignored.
                r += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
                val lum = ((c shr 16) and 0xff) * 299 + ((c shr 8) and 0xff) * 587 + (c and 0xff) * 114
                // Strict comparisons keep the first pixel found when luminance ties. Luminance
                // uses the same 299/587/114 weights without dividing by 1000, since only the order
                // matters.
                if (lum < (((darkest shr 16) and 0xff) * 299 + ((darkest shr 8) and 0xff) * 587 + (darkest and 0xff) * 114)) darkest = c
                if (lum > (((brightest shr 16) and 0xff) * 299 + ((brightest shr 8) and 0xff) * 587 + (brightest and 0xff) * 114)) brightest = c
            }
            val n = px.size
            fun hex(c: Int) = "#%06X".format(c and 0xffffff)
            buildString {
                // Integer mean per channel, packed back into RGB; hex masks off alpha so only six
                // digits print.
                appendLine("平均色　" + hex(((r/n).toInt() shl 16) or ((g/n).toInt() shl 8) or (b/n).toInt()))
                appendLine("最暗像素　${hex(darkest)}")
                appendLine("最亮像素　${hex(brightest)}")
                append("取样尺寸 ${bmp.width}×${bmp.height}（缩到 300px 内再统计，颜色会有轻微偏差）")
            }
        })

    /**
     * Scales the image to one pixel per character and maps each pixel's luminance to a 10-step
     * character ramp.
     */
    private fun ascii() = createTool(
        id = "img.ascii", title = "字符画",
        summary = "把图片转成 ASCII 字符画，能直接贴进群聊",
        keywords = listOf("zifu", "ascii", "字符画"),
        button = "生成",
        fields = listOf(FieldSpec.Text("输出宽度（字符）", "80")),
        work = { job ->
            val cols = job.inputs.int("输出宽度（字符）", 80).coerceIn(20, 200)
            val bmp = job.bitmap(512)
            val rows = ((bmp.height.toDouble() / bmp.width) * cols * 0.5).toInt().coerceAtLeast(1)
            val small = Bitmap.createScaledBitmap(bmp, cols, rows, true)
            val ramp = " .:-=+*#%@"
            val sb = StringBuilder()
            for (y in 0 until rows) {
                for (x in 0 until cols) {
                    val c = small.getPixel(x, y)
                    val lum = ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114) / 1000
                    // Index is 9 × lum / 255, so black maps to a space and white to '@'; luminance
                    // 128 gives index 4, '='.
                    sb.append(ramp[(ramp.length - 1) * lum / 255])
                }
                sb.append('\n')
            }
            "字符画 ${cols}×${rows}（等宽字体下效果最好）\n\n$sb"
        })

    /**
     * Counts pixels in coarse colour bins and lists the 8 largest with their share of all sampled
     * pixels.
     */
    private fun palette() = createTool(
        id = "img.palette", title = "主色提取色板",
        summary = "取出现最多的 8 个颜色，给 HEX 与占比",
        keywords = listOf("zhuse", "seban", "取色", "配色"),
        button = "提取",
        work = { job ->
            val bmp = job.bitmap(400)
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            // 每通道只留最高位，按量化后的颜色计数
            val bins = HashMap<Int, Int>()
            for (c in px) {
                // The mask keeps the whole alpha byte and only the top bit of red, green and blue,
                // e.g. 0xFFC8403A becomes 0xFF800000, so opaque pixels fall into at most 8 bins.
                val k = c and 0x7f7f7f.inv()    // 量化粗暴但快
                bins[k] = (bins[k] ?: 0) + 1
            }
            val top = bins.entries.sortedByDescending { it.value }.take(8)
            buildString {
                // Prints the real count, which is below 8 when fewer bins are filled.
                appendLine("主色板（共 ${top.size} 色）")
                top.forEach { (c, n) ->
                    val pct = "%.1f".format(n * 100.0 / px.size)
                    // pct is put in first, then format runs on the whole string, so %% becomes a
                    // literal percent and %06X becomes the bin colour.
                    appendLine("　#%06X　$pct%%".format(c and 0xffffff))
                }
                append("量化到每通道 2 bit，所以给出的是色块代表值，不是像素原值。")
            }
        })

    /**
     * Encodes the image into a temp file, then Base64-encodes its bytes without line breaks and
     * prints a data URI. Base64 turns every 3 bytes into 4 characters, so 3000 bytes become 4000
     * characters and the growth shows as about 33%. Only the first 4000 characters of the data are
     * printed.
     */
    private fun base64img() = createTool(
        id = "img.base64img", title = "图片转 Base64",
        summary = "转成 data URI，能直接塞进 HTML 或配置",
        keywords = listOf("base64", "datauri", "内联"),
        button = "转换",
        fields = listOf(
            FieldSpec.Choice("格式", listOf("PNG", "JPEG")),
            Q,
        ),
        work = { job ->
            val bmp = job.bitmap()
            val isPng = job.inputs.indexOf("格式", listOf("PNG", "JPEG")) == 0
            val tmp = job.temp(if (isPng) "b64.png" else "b64.jpg")
            tmp.outputStream().use { bmp.compress(if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                job.inputs.int("质量（1–100）", 85), it) }
            val mime = if (isPng) "image/png" else "image/jpeg"
            val b64 = Base64.encodeToString(tmp.readBytes(), Base64.NO_WRAP)
            "原图 ${tmp.length()} 字节 → Base64 ${b64.length} 字节（膨胀 ${"%.0f".format(b64.length * 100.0 / tmp.length() - 100)}%）\n\n" +
            "data:$mime;base64,${b64.take(4000)}" +
            if (b64.length > 4000) "\n…（过长，只列前 4000 字符）" else ""
        })

    /**
     * Opens the content URI directly with ExifInterface and prints selected tags, using "—" for
     * missing values.
     */
    private fun exifView() = createTool(
        id = "img.exif", title = "EXIF 查看",
        summary = "读拍摄时间、设备、光圈快门 ISO、GPS 与方向",
        keywords = listOf("exif", "paishexinxi", "拍摄信息"),
        button = "读取",
        work = { job ->
            val exif = runCatching {
                // runCatching covers both a failed open and a failed parse; a null result from
                // either becomes the error message shown to the user.
                job.context.contentResolver.openInputStream(job.uri)?.use { ExifInterface(it) }
            }.getOrNull() ?: error("这个文件没有 EXIF（PNG/WebP 通常不带，用 JPEG 原图试试）")
            val lat = FloatArray(2); val hasGps = exif.getLatLong(lat)
            buildString {
                // Falls back from the original capture time to the general DateTime tag, then to a
                // dash.
                appendLine("拍摄时间　" + (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME) ?: "—"))
                appendLine("设备　　" + "${exif.getAttribute(ExifInterface.TAG_MAKE) ?: ""} ${exif.getAttribute(ExifInterface.TAG_MODEL) ?: "—"}")
                appendLine("镜头　　" + (exif.getAttribute(ExifInterface.TAG_LENS_MODEL) ?: "—"))
                appendLine("焦距　　" + "${exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) ?: "—"} mm　等效 ${exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM) ?: "—"} mm")
                appendLine("光圈　　f/" + "${exif.getAttribute(ExifInterface.TAG_F_NUMBER) ?: "—"}　快门 ${exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) ?: "—"} s　ISO ${exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY) ?: "—"}")
                appendLine("尺寸　　" + "${exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) ?: "—"}×${exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) ?: "—"}　方向 ${exif.getAttribute(ExifInterface.TAG_ORIENTATION) ?: "—"}")
                appendLine("软件　　" + (exif.getAttribute(ExifInterface.TAG_SOFTWARE) ?: "—"))
                // A stored value of 2 is shown as Display P3; any other value, or a missing tag
                // (default 1), is shown as sRGB.
                appendLine("色彩　　" + if (exif.getAttributeInt(ExifInterface.TAG_COLOR_SPACE, 1) == 2) "Display P3" else "sRGB")
                // getLatLong fills latitude then longitude in decimal degrees and returns false
                // when the GPS tags are missing.
                append("GPS　　" + if (hasGps) "${lat[0]}, ${lat[1]}（点这一项会带位置，分享前建议清除）" else "无")
            }
        })

    /**
     * Decodes to a Bitmap and re-encodes as JPEG at fixed quality 92, so only pixels are written,
     * then exports the temp file and reports its size.
     */
    private fun exifStrip() = createTool(
        id = "img.stripexif", title = "清除 EXIF",
        summary = "去掉拍摄时间、设备与 GPS，只留画面",
        keywords = listOf("qingchu", "exif", "脱敏", "gps"),
        button = "清除并导出",
        work = { job ->
            val bmp = job.bitmap()
            val name = job.info.displayName.substringBeforeLast('.') + "_无EXIF.jpg"
            val tmp = job.temp("strip.jpg")
            // 重编码即丢弃全部 EXIF（Bitmap 不带 EXIF）
            tmp.outputStream().use { os -> bmp.compress(Bitmap.CompressFormat.JPEG, 92, os) }
            val out = job.export(tmp, name, "image/jpeg", ExportKind.IMAGE)
            "已重编码导出，EXIF（含 GPS、设备、拍摄时间）全部丢弃\n$out\n" +
            TimeFormat.bytes(tmp.length())
        })

    /**
     * Makes a one-page PDF either sized to the bitmap in points or as A4 with the image fitted and
     * centred. PdfDocument needs this order: startPage, draw on page.canvas, finishPage, writeTo,
     * then close.
     */
    private fun toPdf() = createTool(
        id = "img.topdf", title = "图片转 PDF",
        summary = "一张或多尺寸图片合成一个 PDF，A4 自适应",
        keywords = listOf("pdf", "tu", "转pdf"),
        button = "生成 PDF",
        fields = listOf(FieldSpec.Choice("页面", listOf("贴合图片", "A4 纵向", "A4 横向"))),
        work = { job ->
            val bmp = job.bitmap()
            val mode = job.inputs.indexOf("页面", listOf("贴合图片", "A4 纵向", "A4 横向"))
            val tmp = job.temp("img.pdf")
            val rect: Rect? = if (mode == 0) null else {
                // Landscape swaps the A4 sides, giving 842 × 595.
                val (wPt, hPt) = if (mode == 2) A4_H to A4_W else A4_W to A4_H
                // A non-null rect marks the A4 modes; null means the page takes the bitmap's pixel
                // size.
                Rect(0, 0, wPt, hPt)
            }
            val doc = PdfDocument()
            val pageRect = rect ?: Rect(0, 0, bmp.width, bmp.height)
            val info = PdfDocument.PageInfo.Builder(pageRect.width(), pageRect.height(), 1).create()
            val page = doc.startPage(info)
            if (rect == null) page.canvas.drawBitmap(bmp, 0f, 0f, null)
            else {
                // 4000×3000 on portrait A4 gives s = min(595/4000, 842/3000) = 0.14875, so 595 ×
                // 446 centred with about 198 pt above and below.
                val s = minOf(pageRect.width().toFloat() / bmp.width, pageRect.height().toFloat() / bmp.height)
                val dw = bmp.width * s; val dh = bmp.height * s
                page.canvas.drawBitmap(bmp, null, RectF((pageRect.width()-dw)/2, (pageRect.height()-dh)/2,
                    (pageRect.width()+dw)/2, (pageRect.height()+dh)/2), Paint(Paint.FILTER_BITMAP_FLAG))
            }
            doc.finishPage(page)
            tmp.outputStream().use { doc.writeTo(it) }
            doc.close()
            val u = job.export(tmp, "${job.info.displayName.substringBeforeLast('.')}.pdf", "application/pdf", ExportKind.FILE)
            "已生成 PDF（${if (rect == null) "${bmp.width}×${bmp.height}" else "A4 ${if (mode == 2) "横" else "竖"}"}）\n$u"
        })

    // A4 @72dpi
    private const val A4_W = 595
    /**
     * 297 mm / 25.4 × 72 ≈ 842 points, just as 210 mm gives the width of 595.
     */
    private const val A4_H = 842

    /**
     * Crops the largest box of the target ratio, centred across and placed a little below centre,
     * scales it to the exact pixel size, optionally recolours bright background-like pixels, and
     * saves as JPEG at quality 95.
     */
    private fun idPhoto() = createTool(
        id = "img.idphoto", title = "证件照尺寸",
        summary = "按标准尺寸居中裁切并缩放到精确像素",
        keywords = listOf("zhengjianzhao", "证件照", "一寸", "二寸"),
        button = "生成",
        fields = listOf(
            FieldSpec.Choice("规格", listOf("一寸 295×413", "二寸 413×626", "小2寸 480×640", "大一寸 390×567", "签证照 600×600")),
            FieldSpec.Choice("背景", listOf("保持原样", "白底", "蓝底", "红底")),
        ),
        work = { job ->
            val (w, h) = when (job.inputs.indexOf("规格", listOf("一寸 295×413","二寸 413×626","小2寸 480×640","大一寸 390×567","签证照 600×600"))) {
                // Pairs are (width, height). A 3000×4000 photo for 295×413 first tries height 3000
                // / 0.714 = 4200, which is too tall, so it takes 4000 × 2857 at x = 71, y = 0; the
                // 0.55 factor leaves slightly more margin cropped from the top than the bottom.
                1 -> 413 to 626; 2 -> 480 to 640; 3 -> 390 to 567; 4 -> 600 to 600
                else -> 295 to 413
            }
            val bmp = job.bitmap()
            val ratio = w.toFloat() / h
            var cw = bmp.width; var ch = (cw / ratio).toInt()
            if (ch > bmp.height) { ch = bmp.height; cw = (ch * ratio).toInt() }
            val x = (bmp.width - cw) / 2
            val y = ((bmp.height - ch) * 0.55f).toInt().coerceIn(0, bmp.height - ch)
            var out = Bitmap.createBitmap(bmp, x, y, cw, ch)
            out = Bitmap.createScaledBitmap(out, w, h, true)
            val bg = job.inputs.indexOf("背景", listOf("保持原样", "白底", "蓝底", "红底"))
            val bgColor = when (bg) { 1 -> Color.WHITE; 2 -> Color.rgb(67,142,219); 3 -> Color.rgb(217,79,74); else -> 0 }
            if (bgColor != 0) {
                // 很粗的轮廓换底：把纯底近似像素替换（非精准抠图，已告知局限）
                val px = IntArray(out.width * out.height); out.getPixels(px, 0, out.width, 0, 0, out.width, out.height)
                // bgColor 0 means keep the background. None of the three colours is 0, so they
                // always enter this loop.
                for (k in px.indices) {
                    val c = px[k]
                    val lum = ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114) / 1000
                    // For white, any pixel with luminance over 225 is replaced. Blue and red use
                    // the same test: luminance over 200 with blue above red.
                    if (if (bgColor == Color.WHITE) lum > 225 else lum > 200 && (c and 0xff) > (c shr 16 and 0xff)) {
                        // Keeps the pixel's own alpha and takes only the RGB of the new
                        // background.
                        px[k] = Color.alpha(c) shl 24 or (0xffffff and bgColor)
                    }
                }
                // Writes the changed pixels back into the scaled bitmap before it is saved.
                out.setPixels(px, 0, out.width, 0, 0, out.width, out.height)
            }
            job.saveBitmap(out, "${w}x${h}.jpg", Bitmap.CompressFormat.JPEG, 95, "image/jpeg") +
                "\n\n注意：换底是按像素亮度替换，不是人像抠图。背景复杂时请只裁尺寸，别换底。"
        })

    private fun createTool(
        id: String,
        title: String,
        summary: String,
        keywords: List<String> = emptyList(),
        button: String = "开始处理",
        fields: List<FieldSpec> = emptyList(),
        work: suspend (FileJob) -> String,
    ): ToolDescriptor = fileTool(Category.IMAGE, id, title, summary, arrayOf("image/*"), keywords,
        button = button, fields = fields, work = work)

    // 找最接近的常用比例
    private fun nearest(ratio: Double): String =
        listOf(1.0 to "1:1", 4.0 / 3 to "4:3", 0.75 to "3:4", 16.0 / 9 to "16:9", 0.5625 to "9:16",
            1.5 to "3:2", 2.0 / 3 to "2:3", 2.0 to "2:1", 0.5 to "1:2")
            .minByOrNull { abs(it.first - ratio) }?.second ?: "非标准"
}
