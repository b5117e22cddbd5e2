/*
 * Wraps one media item for a processing job, reading its content URI either as raw bytes or as a
 * downsampled bitmap and reading form values through the Inputs it holds. Results go to a temp
 * file from Exporter and are then saved through Exporter. saveBitmap chains temp, compress and
 * export, and returns a status line followed by the exported URI. progress is kept so the job body
 * can report fractions.
 */
package com.calnenor.toolbox.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import java.io.File
import kotlin.math.max

class FileJob(
    val context: Context,
    val info: MediaInfo,
    val inputs: Inputs,
    val progress: (Float) -> Unit
) {
    val uri: Uri
        get() = info.uri

    /** 表单取值，同 [Inputs] 的同名方法。 */
    fun text(label: String): String = inputs.text(label)
    fun raw(label: String): String = inputs.raw(label)
    fun int(label: String, d: Int = 0): Int = inputs.int(label, d)
    fun indexOf(label: String, options: List<String>): Int = inputs.indexOf(label, options)

    /**
     * Loads the whole file into memory. If the resolver gives back a null stream, this ends in an
     * IllegalStateException that carries the message.
     */
    fun bytes(): ByteArray {
        val inputStream = context.contentResolver.openInputStream(uri)
        if (inputStream != null) {
            return inputStream.use { it.readBytes() }
        }
        throw error("读不到这个文件")
    }

    fun temp(name: String): File {
        return Exporter.tempFile(context, name)
    }

    fun export(file: File, name: String, mime: String, kind: ExportKind): Uri {
        return Exporter.save(context, file, name, mime, kind)
    }

    fun done(uri: Uri, detail: String): String {
        return "$detail\n$uri"
    }

    /** 按最长边上限降采样解码图片。 */
    fun bitmap(maxEdge: Int = 2400): Bitmap {
        // The first pass fills in only the source width and height and allocates no pixels. If the
        // stream can't open or isn't an image, the sizes stay non-positive and the require below
        // rejects it.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        require(opts.outWidth > 0 && opts.outHeight > 0) { "这个文件不是可解码的图片" }
        var sample = 1
        // Sample stays a power of two and never takes the long edge below the limit. With a
        // 10000 px long edge and a 2400 px limit: 10000/2=5000, 10000/4=2500, so sample is 4 and
        // the scale step below brings 2500 down to 2400.
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxEdge) sample *= 2
        // The second pass decodes the real pixels at the chosen power-of-two sample size.
        val real = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // The stream is opened again because the bounds pass already used up the first one.
        val bmp = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, real) } ?: error("解码失败")
        val long = max(bmp.width, bmp.height)
        // Scales with integer math, keeping the aspect ratio and at least 1 px per side. For
        // example, 2500×1500 with a limit of 2400 becomes 2400×1440.
        return if (long <= maxEdge) bmp else Bitmap.createScaledBitmap(bmp,
            (bmp.width * maxEdge / long).coerceAtLeast(1), (bmp.height * maxEdge / long).coerceAtLeast(1), true)
    }

    fun saveBitmap(
        bmp: Bitmap,
        name: String,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        quality: Int = 95,
        mime: String = "image/png",
        kind: ExportKind = ExportKind.IMAGE
    ): String {
        val out = temp(name)
        out.outputStream().use { bmp.compress(format, quality, it) }
        val u = export(out, name, mime, kind)
        return "已导出 ${bmp.width}×${bmp.height} · ${TimeFormat.bytes(out.length())}\n$u"
    }
}
