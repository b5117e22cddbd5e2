/*
 * Runs stitchImages through runQueued, passing its callback value on as the progress reporter, and
 * puts either the result or an error hint into msg.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.ui.runQueued

suspend fun runStitch(
    context: Context,
    top: MutableState<Uri?>,
    bottom: MutableState<Uri?>,
    msg: MutableState<String>
) {
    // Any exception thrown while stitching ends up in onFailure, so msg always receives text.
    runCatching { runQueued("长截图拼接", "两段截图", "行匹配") { stitchImages(context, top, bottom, it) } }
        .onSuccess { msg.value = "已拼接\n$it" }
        .onFailure { msg.value = "失败：${it.message}\n两张图宽度不同或根本没有重叠行时接不上，先截连续两屏再试" }
}
