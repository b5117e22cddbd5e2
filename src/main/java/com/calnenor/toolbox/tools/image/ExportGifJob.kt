/*
 * Runs the GIF export through runQueued, labelled with the frame count, width and fps, and hands
 * the queue's progress callback to exportGifFrames. It then writes either the result text or the
 * error with a size hint into msg.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.exportGifJob(
    uris: MutableState<List<Uri>>,
    width: MutableIntState,
    fps: MutableIntState,
    context: Context,
    msg: MutableState<String?>,
) {
    // runCatching routes any exception from the queue or the export to onFailure instead of
    // letting it escape.
    runCatching {
        runQueued("动图导出", "${uris.value.size} 帧", "${width.intValue}px · ${fps.intValue}fps") {
            exportGifFrames(context, uris, width, fps, it)
        }
    }.onSuccess { msg.value = "已生成 GIF\n$it" }.onFailure {
        msg.value = "失败：${it.message}\n帧数或宽度太大时 GIF 体积涨得很凶，先用 300px 试一次"
    }
}
