/*
 * Clamps the frame count and width typed by the user, runs the GIF export through runQueued, then
 * writes the resulting uri or the error into msg.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.ui.runQueued

/**
 * 视频转 GIF：按帧数（2..60，默认 20）和宽度（96..640，默认 320）排队取帧编码，失败时提示调小参数。
 */
suspend fun exportGif(
    msg: MutableState<String>,
    framesText: MutableState<String>,
    widthText: MutableState<String>,
    info: MediaInfo,
    context: Context,
) {
    msg.value = "取帧并编码中…"
    // Text that is not a number falls back to 20 before clamping, so "abc" gives 20 and "100"
    // gives 60.
    val frames = (framesText.value.toIntOrNull() ?: 20).coerceIn(2, 60)
    val width = (widthText.value.toIntOrNull() ?: 320).coerceIn(96, 640)
    // runCatching turns any exception from the queued export into a failure, so msg is still
    // updated.
    val r = runCatching {
        runQueued("视频转 GIF", info.displayName, "采样 $frames 帧 · 宽 ${width}px") {
            exportGifStrip(it, context, info, frames, width)
        }
    }
    r.onSuccess { uri -> msg.value = "已导出 GIF\n$uri" }
    r.onFailure { e ->
        msg.value =
            "失败：${e.message ?: "编码中断"}\n" +
                "帧数或宽度调小一点再试，GIF 体积是按帧数线性涨的"
    }
}
