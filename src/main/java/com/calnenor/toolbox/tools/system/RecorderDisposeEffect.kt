/*
 * Registers a dispose callback that releases whatever recorder the shared state holds and then
 * clears that state.
 */
package com.calnenor.toolbox.tools.system

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private fun DisposableEffectScope.recorderDisposeEffect(
    rec: MutableState<MediaRecorder?>,
) = onDispose {
    // A failed release is swallowed, so the state is still set to null.
    runCatching { rec.value?.release() }
    rec.value = null
}
