/*
 * Decrypts one shot's file with the entered pass and decodes it into a bitmap.
 */
package com.calnenor.toolbox.tools.secure

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

/** 读回并解密一张截图大图（后台调用）。解密或解码失败时返回 null。 */
internal fun decodeShot(
    shot: SecureTools2.PrivateShot,
    pass: MutableState<String>,
): Bitmap? =
    runCatching {
        // Any exception, file read included, yields null.
        SecureTools2.decodeSampled(
            SecureTools2.SecureCrypto.open(SecureToolsComposable.passText(pass), shot.file.readBytes()), 1600)
    }.getOrNull()
