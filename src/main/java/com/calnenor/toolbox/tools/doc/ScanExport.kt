/*
 * Runs the rectify-and-export job through the shared task queue and reports the result in the
 * message state. setScanMessage is the single writer of that state, which pickScanImage also uses.
 */
package com.calnenor.toolbox.tools.doc

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.calnenor.toolbox.ui.runQueued

/** 矫正并导出：排进任务队列，完成或失败后把结果写回提示。 */
suspend fun exportScanResult(
    fileName: MutableState<String>,
    snapshot: List<Offset>,
    src: Bitmap,
    context: Context,
    modeIdx: MutableIntState,
    white: MutableFloatState,
    contrast: MutableFloatState,
    msg: MutableState<String>,
) {
    // Any exception from the queued job is caught here and shown as "失败：" plus its message instead
    // of propagating.
    runCatching {
        runQueued("文档扫描", fileName.value, "矫正并导出", scanRectifyJob(snapshot, src, context, modeIdx, white, contrast))
    }.onSuccess { setScanMessage(msg, "已导出\n$it") }
        .onFailure { setScanMessage(msg, "失败：${it.message}") }
}

/** 把提示写回界面上的消息状态。 */
internal fun setScanMessage(msg: MutableState<String>, text: String) {
    msg.value = text
}
