package com.calnenor.toolbox.tools.audio

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import com.calnenor.toolbox.ui.runQueued

// —— 导出 60 秒 ——
private suspend fun exportNoise(
    names: List<String>,
    type: MutableIntState,
    context: Context,
    gain: MutableFloatState,
) {
    // runCatching discards any failure from queuing or rendering, so errors never propagate to the
    // caller.
    runCatching {
        runQueued(
            tool = "白噪音助眠",
            label = "导出 60 秒",
            detail = names[type.intValue],
        ) { progress -> renderNoise(names, context, type, gain, progress) }
    }
}
