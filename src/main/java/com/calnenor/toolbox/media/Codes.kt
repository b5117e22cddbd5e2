package com.calnenor.toolbox.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * 条形码 / 二维码的生成与识别，底层是 ZXing core，全程本机。
 */
object Codes {

    /** 读到的码：内容与种类名。 */
    class Found(val text: String, val format: String)

    private val labels = linkedMapOf(
        "QR 二维码" to BarcodeFormat.QR_CODE,
        "Code 128" to BarcodeFormat.CODE_128,
        "EAN-13" to BarcodeFormat.EAN_13,
        "Code 39" to BarcodeFormat.CODE_39,
    )

    /** 生成器能出的种类，界面上的顺序。 */
    val formats: List<String> = labels.keys.toList()

    fun formatOf(label: String): BarcodeFormat = labels[label] ?: BarcodeFormat.QR_CODE

    /** 编成黑白矩阵；内容不合这种码的规矩（如 EAN-13 里有字母）时抛出带原因的异常。 */
    fun encodeMatrix(text: String, fmt: BarcodeFormat, w: Int, h: Int): BitMatrix =
        MultiFormatWriter().encode(
            text, fmt, w, h,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 0),
        )

    /** 矩阵画成白底黑码的位图，四周留 [margin] 像素白边。 */
    fun padded(m: BitMatrix, margin: Int): Bitmap {
        val w = m.width + margin * 2; val h = m.height + margin * 2
        val px = IntArray(w * h) { Color.WHITE }
        for (y in 0 until m.height) for (x in 0 until m.width) {
            if (m[x, y]) px[(y + margin) * w + x + margin] = Color.BLACK
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(px, 0, w, 0, 0, w, h) }
    }

    /** 从图片字节里识别；解不开图或没找到码都给 null。 */
    fun decode(bytes: ByteArray): Found? = decodeImage(resizeForDecode(bytes))?.let(::decodeBitmap)

    /** 先用局部阈值识别，没读出再换全局直方图阈值试一次。 */
    fun decodeBitmap(b: Bitmap): Found? {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        val src = RGBLuminanceSource(b.width, b.height, px)
        val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "UTF-8")
        for (bin in listOf(HybridBinarizer(src), GlobalHistogramBinarizer(src))) {
            val r = runCatching { MultiFormatReader().decode(BinaryBitmap(bin), hints) }.getOrNull() ?: continue
            return Found(r.text, labels.entries.firstOrNull { it.value == r.barcodeFormat }?.key ?: r.barcodeFormat.name)
        }
        return null
    }

    fun decodeImage(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    /** 长边超过 1600 的图按 2 的幂降采样后重新压成 PNG 字节；本来就小的原样返回。 */
    fun resizeForDecode(bytes: ByteArray): ByteArray {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        var sample = 1
        while (max(o.outWidth, o.outHeight) / sample > 1600) sample *= 2
        if (sample == 1) return bytes
        val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return bytes
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
