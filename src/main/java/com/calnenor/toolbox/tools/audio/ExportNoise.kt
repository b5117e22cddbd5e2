package com.calnenor.toolbox.tools.audio

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import com.calnenor.toolbox.ui.runQueued

// —— 导出 60 秒 ——
internal suspend fun exportNoise(
    names: List<String>,
    type: MutableIntState,
    context: Context,
    gain: MutableFloatState,
): String =
    // runCatching turns any failure from queuing or rendering into the message, so errors never
    // propagate to the caller.
    runCatching {
        runQueued(
            "白噪音助眠",
            "导出 60 秒",
            names[type.intValue],
        ) { progress -> renderNoise(names, context, type, gain, progress) }
    }.map { "已导出\n$it" }.getOrElse { "失败：${it.message}" }
