/*
 * Encrypts the file the user picked into the app's vault directory and returns a text report of
 * the result. Each call reads the picked entry and the password from shared Compose state. It
 * streams the content through SecureCrypto.sealStream on the IO dispatcher into a .njlock file. It
 * then replaces the shared vault list so the new file appears.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.tools.secure.SecureTools2.SecureCrypto
import com.calnenor.toolbox.tools.secure.SecureTools2.Store
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SealPickedFile(
    private val context: Context,
    private val picked: MutableState<MediaInfo?>,
    private val pass: MutableState<String>,
    private val items: MutableState<List<File>>,
) : suspend () -> String {
    override suspend fun invoke(): String {
        // With nothing picked, error throws IllegalStateException and no output file is created.
        val src = picked.value ?: error("先选文件")
        val out = File(Store.dir(context, "vault"), Store.safeName(src.displayName) + ".njlock")
        val written = withContext(Dispatchers.IO) {
            val input = context.contentResolver.openInputStream(src.uri) ?: error("读不到这个文件")
            val raw = out.outputStream().buffered()
            // The output's use block closes the buffered stream before withContext returns, so
            // out.length() below sees every flushed byte.
            raw.use {
                input.use { fin -> SecureCrypto.sealStream(pass.value, fin, it) }
            }
        }
        // This runs after withContext returns, so the list is reread only once the file is
        // complete.
        items.value = Store.list(context, "vault", ".njlock")
        return buildString {
            appendLine("已加密 ${src.displayName}")
            appendLine("明文 ${TimeFormat.bytes(written)} → 密文 ${TimeFormat.bytes(out.length())}（多出的几十字节是盐、迭代次数、IV 和 GCM 校验标签）")
            appendLine("原文件仍在它自己的位置上，保险库里只有密文；要连原件一起去掉请用「安全删除」。")
            append("解密还原会导出到 下载/糯叽工具箱。")
        }
    }
}
