package com.calnenor.toolbox.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlin.math.max

/**
 * 图片读写：按长边上限降采样解码，处理结果存成 PNG 经 [Exporter] 导出。
 */
object MediaIoEngine {

    /** 长边按 2 的幂降到不超过 [maxSide]；读不出或不是图片时给 null。 */
    fun loadBitmap(context: Context, uri: Uri, maxSide: Int = 2400): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }.getOrNull()

    /** 存成「[name].png」导出到相册，返回给用户看的结果文字（尺寸、大小与位置）。 */
    fun saveImage(context: Context, bmp: Bitmap, name: String): String {
        val file = Exporter.tempFile(context, "$name.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Exporter.save(context, file, file.name, "image/png", ExportKind.IMAGE)
        return "已导出 ${bmp.width}×${bmp.height} · ${TimeFormat.bytes(file.length())}\n$uri"
    }
}
