/*
 * Turns the two slider fractions into microsecond bounds and queues a precise re-encoding export
 * as a labelled task. It then writes either the exported result or a cancel or failure text into
 * msg.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.runQueued

internal suspend fun runPreciseCut(info: MediaInfo, from: MutableFloatState, to: MutableFloatState, context: Context, cancel: MutableState<Boolean>, msg: MutableState<String>) {
    // 滑块位置是 0..1 的比例，换算成毫秒后再转为微秒
    val fromUs = (info.durationMs * from.floatValue).toLong() * 1000
    // Truncating to whole milliseconds before scaling keeps both bounds on millisecond steps:
    // 10001 ms at 0.3333 gives 3333 ms, then 3333000 µs.
    val toUs = (info.durationMs * to.floatValue).toLong() * 1000
    // Any exception thrown out of runQueued lands in onFailure, where InterruptedException becomes
    // 已取消 and every other error becomes 失败 with its message.
    runCatching {
        runQueued("视频精确裁剪", info.displayName, "重编码 " + TimeFormat.clock(toUs / 1000 - fromUs / 1000)) { progress ->
            exportPrecise(context, info, fromUs, toUs, cancel, progress)
        }
    }.onSuccess { output ->
        msg.value = "已导出，第一帧就是起点，不再对齐关键帧\n" + output
    }.onFailure { error ->
        val str = if (error is InterruptedException) {
            "已取消"
        } else {
            "失败：" + error.message
        }
        msg.value = str
    }
}
