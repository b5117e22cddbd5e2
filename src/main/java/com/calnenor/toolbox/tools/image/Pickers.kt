/*
 * Loads a picked image downscaled to a size limit, and saves a bitmap as a PNG export; the two
 * functions share no state.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import kotlin.math.max

internal object Pickers {
    // 先只读尺寸，再按 2 的幂降采样，使长边不超过 maxEdge
    fun load(context: Context, uri: Uri, maxEdge: Int = 2400): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass only fills outWidth and outHeight; if the stream can't be opened they
        // stay 0 and the require below fails.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "解不开这张图" }
        var sample = 1
        // E.g. 5000×3000 with maxEdge 2400: 5000 > 2400 gives 2, 2500 > 2400 gives 4, 1250 stops,
        // so the decode is about 1250×750.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxEdge) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val raw = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: error("读不到这张图的数据流")
        return raw
    }

    /** 存成 PNG 导出到相册，返回导出后的 uri。 */
    fun saveBitmap(context: Context, bmp: Bitmap, name: String): Uri {
        val file = Exporter.tempFile(context, name)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Exporter.save(context, file, name, "image/png", ExportKind.IMAGE)
    }
}
