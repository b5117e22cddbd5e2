/*
 * Loads a picked image at a 2400 size limit, detects page corners and converts them to fractions
 * of width and height. Failures become nulls rather than exceptions.
 */
package com.calnenor.toolbox.tools.doc

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.tools.image.Pickers

/** 按 2400 的尺寸读图，再探页面四角并按图宽高归一化；任一步失败就给 null。 */
internal suspend fun loadScanImage(
    info: MediaInfo,
    context: Context,
    uri: Uri,
): Triple<Bitmap?, List<Offset>?, String> {
    val bmp = runCatching { Pickers.load(context, uri, 2400) }.getOrNull()
    val quad =
        if (bmp != null) {
            // A corner at (600, 900) in a 1200×1800 bitmap becomes (0.5, 0.5).
            runCatching { ImageOps.pageCorners(bmp).map { Offset(it.x / bmp.width, it.y / bmp.height) } }.getOrNull()
        } else {
            null
        }
    // The display name is returned even when the bitmap is null.
    return Triple(bmp, quad, info.displayName)
}
