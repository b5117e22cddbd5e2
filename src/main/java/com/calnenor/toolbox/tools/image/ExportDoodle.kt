/*
 * Exports the doodle through runQueued and writes either the result or the failure message into
 * msg, so no exception escapes to the caller.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.runQueued

internal suspend fun exportDoodle(
    context: Context,
    strokes: MutableState<List<ImageTools2.PenStroke>>,
    base: MutableState<Bitmap?>,
    labelPlaced: MutableState<Boolean>,
    palette: List<Int>,
    colorIdx: MutableIntState,
    label: MutableState<String>,
    msg: MutableState<String>,
    ) {
    // The summary shows the stroke count, or the blank-paper label when there is no base image.
    val n = "${strokes.value.size} 笔".let { if (baseOf(base) == null) "白纸" else it }
    runCatching {
        runQueued("涂鸦画笔贴纸", "$n", "合成导出") { pr ->
            renderDoodle(context, strokes, base, labelPlaced, palette, colorIdx, label, pr)
        }
    }.onSuccess { msg.value = "已导出\n$it" }
        .onFailure { msg.value = "失败：${it.message}" }
}
