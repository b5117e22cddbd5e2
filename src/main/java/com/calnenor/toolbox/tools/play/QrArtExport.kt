/*
 * Writes a bitmap to a temporary PNG file off the main thread, then hands that file to Exporter to
 * save under a timestamped name. It deletes the temporary file afterwards and reports either the
 * file size and saved location, or an error, through msg.
 */
package com.calnenor.toolbox.tools.play

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileOutputStream

internal suspend fun exportQrArt(ctx: Context, b: Bitmap, msg: MutableState<String>) { // 导出 PNG 图片
    FunTools2.setMsg(msg, "导出中…")
    // Any exception inside the block becomes a failure message, which uses the exception's message
    // or, when that is null, its class name.
    msg.value = runCatching {
        withContext(Dispatchers.IO) {
            val name = "二维码艺术图_${System.currentTimeMillis()}.png"
            val f = Exporter.tempFile(ctx, name)
            FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } // 写出 PNG 文件
            val u = Exporter.save(ctx, f, name, "image/png", ExportKind.IMAGE) // 交给 Exporter 保存
            // The size is read before the delete, because length() of a file that no longer exists
            // returns 0.
            val size = TimeFormat.bytes(f.length())
            f.delete()
            "已导出 $size\n$u"
        }
    }.getOrElse { "导出失败：${it.message ?: it.javaClass.simpleName}" }
}
