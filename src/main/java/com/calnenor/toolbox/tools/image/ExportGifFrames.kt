/*
 * Builds a GIF from at most the first 40 picked images: each is decoded at three times the target
 * width and scaled down to that width, then all are encoded with a frame delay derived from fps,
 * saved as an image export, and summarised. Progress rises from 0 to 0.8 before encoding begins.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.GifEncoder
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome

internal suspend fun exportGifFrames(
    context: Context,
    uris: MutableState<List<Uri>>,
    width: MutableIntState,
    fps: MutableIntState,
    progress: (Float) -> Unit,
): Outcome<String> {
    // Progress divides by the full list size plus 2, so with 10 images the last frame reports 9/12
    // = 0.75 before the fixed 0.8.
    val frames = uris.value.take(40).mapIndexed { i, u ->
        progress(i / (uris.value.size + 2f))
        // 先按三倍宽度解码，再缩到目标宽度
        ImageOps.scaleToEdge(Pickers.load(context, u, width.intValue * 3), width.intValue)
    }
    progress(0.8f)
    val name = "糯叽_动图_${System.currentTimeMillis()}.gif"
    val file = Exporter.tempFile(context, name)
    // The delay is 100 divided by fps, clamped to 2..200: 10 fps gives 10, and 60 fps gives 1,
    // which is raised to 2.
    val res = GifEncoder.encode(frames, (100 / fps.intValue).coerceIn(2, 200), width.intValue, file)
    val uri = Exporter.save(context, file, name, "image/gif", ExportKind.IMAGE)
    val txt = "${res.frames} 帧 · ${res.width}×${res.height} · ${TimeFormat.bytes(res.bytes)}"
    return Outcome("$txt\n$uri", txt, uri.toString())
}
