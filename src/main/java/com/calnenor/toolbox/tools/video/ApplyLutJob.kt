package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the selected color look to the chosen video as a queued job and
 * writes the outcome (output or error message) into [msg].
 */
internal class ApplyLutJob(private val info: MediaInfo, private val looks: List<String>, private val look: MutableState<Int>, private val context: Context, private val brightness: MutableFloatState, private val contrast: MutableFloatState, private val saturation: MutableFloatState, private val warmth: MutableFloatState, private val msg: MutableState<String>) {
    /**
     * Every failure inside the queued job, including an out-of-range look index, is caught here
     * and only reported through msg, so it never reaches the caller's scope.
     */
    suspend fun execute(coroutineScope: CoroutineScope) {
        // The look index is read once for the queue label, while lutAction receives the state
        // itself and may see a later value.
        runCatching { runQueued("视频调色 LUT", info.displayName, looks[look.value]) { onProgress: (Float) -> Unit -> ColorGradeExport(context, info, look, brightness, contrast, saturation, warmth).invoke(onProgress) } }
            .onSuccess { msg.value = "已调色\n$it" }
            .onFailure { msg.value = "失败：${it.message}" }
    }
}
