/*
 * Decrypts a vault file into a temporary plaintext copy beside it, exports that copy and returns a
 * status message, wiping the copy on both success and failure.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.tools.secure.SecureTools2.SecureCrypto
import com.calnenor.toolbox.tools.secure.SecureTools2.Store

import java.io.File

internal suspend fun decryptToDownloads(file: File, context: Context, pass: MutableState<String>): String {
    // Example: "notes.pdf.njlock" gives base "notes.pdf", used for the temp name, the export name
    // and the MIME guess.
    val base = file.name.removeSuffix(".njlock")
    val tmp = File(file.parentFile, "${base}_plain.tmp")
    val result =
        runCatching {
            file.inputStream().buffered().use { ins ->
                tmp.outputStream().use { outs ->
                    SecureCrypto.openStream(pass.value, ins, outs)
                }
            }
            // An empty output counts as a failure, so nothing empty gets exported.
            require(tmp.length() > 0) { "解出来是空的" }
            val uri = Exporter.save(context, tmp, base, Store.guessMime(base), ExportKind.FILE)
            SecureCrypto.wipeFile(tmp) // 明文副本抹除，只留系统 Downloads 里那份
            uri
        }
    // Any error, including one from the export, wipes the temp copy and is rethrown with its
    // original message kept.
    if (result.isFailure) {
        SecureCrypto.wipeFile(tmp)
        throw IllegalStateException(result.exceptionOrNull()?.message ?: "解密失败")
    }
    return "已还原并导出到 下载/糯叽工具箱：$base\n口令对上了才会导出成功，保险库里的密文没有被动过。\n${result.getOrNull()?.toString() ?: ""}"
}
