/*
 * Imports picked images into the private store and returns the counts of sealed and failed images
 * plus the total sealed bytes. Each image is decoded, scaled through scaleTo(2048), written as a
 * JPEG at quality 88 to a temp file, and sealed with the current passphrase into a new .njp file;
 * the temp file is then wiped.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.Exporter
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.doImport(context: Context, uris: List<Uri>, pass: MutableState<String>): Triple<Int, Int, Long> {
        var ok = 0; var bad = 0; var bytes = 0L
        val dir = SecureTools2.Store.dir(context, "private")
        for ((i, u) in uris.withIndex()) {
            val written = runCatching {
                val src = context.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) }
                    ?: error("解不开这张图")
                val bmp = with(SecureTools2) { src.scaleTo(2048) }
                // The original is recycled only when scaling produced a new bitmap; otherwise the
                // shared bitmap is recycled once, after compressing.
                if (bmp !== src) src.recycle()
                val tmp = Exporter.tempFile(context, "njp$i.jpg")
                FileOutputStream(tmp).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                bmp.recycle()
                // The index suffix keeps names distinct when several images are stamped in the
                // same millisecond.
                val out = File(dir, "p${System.currentTimeMillis()}_$i.njp")
                val n = try {
                    SecureTools2.SecureCrypto.sealToFile(pass.value, tmp.readBytes(), out)
                } finally {
                    // This runs even if sealing throws, so the plaintext temp JPEG is wiped on
                    // failure as well.
                    SecureTools2.SecureCrypto.wipeFile(tmp)
                }
                n
            }.getOrDefault(0L)
            // a failed or empty write counts as bad
            if (written > 0L) {
                ok++
                bytes += written
            } else {
                bad++
            }
        }
        return Triple(ok, bad, bytes)
}
