/*
 * Acts as the dispose result of a Compose disposable effect, tearing down the recorder kept in
 * shared state.
 */
package com.calnenor.toolbox.tools.system

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** 退出时释放录音器（忽略释放异常）并清空引用。 */
internal class RecorderReleaseEffect(
    scope: DisposableEffectScope,
    private val rec: MutableState<MediaRecorder?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { rec.value?.release() }
        // The reference is cleared even when release throws, so the bar sampler reading this state
        // stops.
        rec.value = null
    }
}
