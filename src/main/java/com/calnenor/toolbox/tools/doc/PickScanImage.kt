/*
 * Loads a picked image off the main thread, then writes the bitmap, corners and name into the
 * screen's states. It clears or sets the message through setScanMessage.
 */
package com.calnenor.toolbox.tools.doc

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.calnenor.toolbox.media.MediaInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 选图后：后台读图并探四角，再写回底图、四角和文件名；打不开就提示。 */
internal suspend fun pickScanImage(
    base: MutableState<Bitmap?>,
    quad: MutableState<List<Offset>>,
    fileName: MutableState<String>,
    info: MediaInfo,
    context: Context,
    uri: Uri,
    msg: MutableState<String>,
) {
    // Decoding and corner detection run on the IO dispatcher; the state writes below happen back
    // on the caller's dispatcher.
    val (bmp, corners, name) = withContext(Dispatchers.IO) { loadScanImage(info, context, uri) }
    base.value = bmp
    // If no bitmap loaded or no corners were detected, the default quad is used.
    quad.value = corners ?: DocScanTools.defaultQuad
    fileName.value = name
    // An empty message on success clears any earlier error.
    setScanMessage(msg, if (bmp == null) "这张图打不开" else "")
}
