/*
 * Decrypts one private shot with the current passphrase, writes the plaintext to a temp JPEG,
 * saves that as a new image, and returns a message holding Exporter.save's result.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveDecryptedCopy(context: Context, shot: SecureTools2.PrivateShot, pass: MutableState<String>): String {
                // only the decryption runs on the IO dispatcher
                val plain = withContext(Dispatchers.IO) { SecureTools2.SecureCrypto.open(pass.value, shot.file.readBytes()) }
                val tmp = Exporter.tempFile(context, "njp_export.jpg").apply {
                    outputStream().use { it.write(plain) }
                }
                // The exported name drops the .njp suffix, adds a fixed prefix and ends in .jpg.
                val u = Exporter.save(context, tmp, "私密_${shot.file.name.removeSuffix(".njp")}.jpg", "image/jpeg", ExportKind.IMAGE)
                return "已作为新文件写进相册（Pictures/糯叽工具箱）。导出去的那一份就不再是私密的：\n$u"
}
