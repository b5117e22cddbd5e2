/*
 * Loads a picked image on the IO dispatcher and scans it for a code. It then writes the thumbnail,
 * the result and the status message after returning to the caller's context.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.Codes
import com.calnenor.toolbox.media.MediaInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程从 Uri 读图并扫码，再把 thumb/found/msg 落定。
 */
suspend fun loadPicked(
    thumb: MutableState<Bitmap?>, found: MutableState<Codes.Found?>,
    info: MediaInfo, context: Context, uri: Uri, msg: MutableState<String>,
) {
    // If loading throws, r is null. If the image loads but has no code, r is a pair whose second
    // value is null.
    val r = withContext(Dispatchers.IO) {
        runCatching { Pickers.load(context, uri, maxEdge = 2000) }.getOrNull()?.let { b -> b to Codes.decodeBitmap(b) }
    }
    if (r == null) {
        // Both states are cleared so the previous image and result do not stay on screen.
        thumb.value = null; found.value = null
        msg.value = "读不出这张图：" + info.displayName
    } else {
        thumb.value = r.first; found.value = r.second
        // An empty string clears any earlier error once a code is found.
        msg.value = if (r.second == null) "图里没有码。拍近一点、正一点，或者把截图裁到只剩码再来。" else ""
    }
}
