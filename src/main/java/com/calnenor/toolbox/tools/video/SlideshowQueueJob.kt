/*
 * Queues a slideshow export under a title showing the image count and per-photo seconds, then
 * writes a success or failure text into msg for the UI.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.runQueued

suspend fun slideshowQueueJob(
    uris: MutableState<List<Uri>>, perSec: MutableState<String>, ctx: Context,
    width: MutableState<String>, msg: MutableState<String>
) {
    // Any exception from queuing or export lands in onFailure instead of propagating.
    runCatching {
        val size = uris.value.size
        val title = "图片序列合成视频"
        val sub = size.toString() + " 张图片"
        val detail = "每张 " + perSec.value + "s"
        val queued = runQueued(title, sub, detail) { onProgress ->
            slideshowExport(ctx, perSec, width, uris, onProgress)
        }
        queued
    }.onSuccess {
        msg.value = "已生成\n$it"
    }.onFailure { e ->
        msg.value = "失败：${e.message}\n图片太大时先压一遍尺寸；Transformer 对图片尺寸有上限"
    }
}
