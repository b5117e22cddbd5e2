/*
 * Turns the slider fractions into millisecond bounds and runs the trim export through runQueued
 * with a task label. It then reports the outcome in msg, which shows a processing note until the
 * run ends.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.PcmAudio
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.runQueued

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.trimExportLaunch(
    info: MediaInfo,
    msg: MutableState<String>,
    from: MutableFloatState,
    to: MutableFloatState,
    context: Context,
) {
    msg.value = "处理中…"
    // from and to are fractions of the duration; with 90000 ms and 0.25/0.5 this gives a = 22500
    // and b = 45000.
    val a = (info.durationMs * from.floatValue).toLong()
    val b = (info.durationMs * to.floatValue).toLong()
    val result = runCatching {
        runQueued(
            "音频裁剪",
            info.displayName,
            "取 ${TimeFormat.clock(b - a)}",
        ) { trimExportAction(context, info, a, b, it) }
    }
    result.onSuccess { msg.value = "已导出这一段\n$it" }
    // PcmAudio.Unsupported shows its reason and suggestion on two lines; any other error shows
    // only its message.
    result.onFailure { e ->
        msg.value = if (e is PcmAudio.Unsupported) "失败：${e.reason}\n${e.suggestion}" else "失败：${e.message}"
    }
}
