/*
 * Decrypts a shot on the IO dispatcher and stores the bitmap, or null, into full.
 */
package com.calnenor.toolbox.tools.secure

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 放大查看时读回并解密一张大图。后台解密后赋给 full。 */
internal suspend fun loadFullBitmap(
    shot: SecureTools2.PrivateShot,
    pass: MutableState<String>,
    full: MutableState<Bitmap?>,
) {
    val bmp = withContext(Dispatchers.IO) { decodeShot(shot, pass) }
    // Set on the caller's context once decoding finishes; null means decryption or decoding
    // failed.
    SecureToolsComposable.setFull(full, bmp)
}
