/*
 * Runs the dead-pixel tap handler once for every gesture, starting again after each one ends, with
 * the same total, immersive flag and index.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.deadPixelPointerInput(
    total: Int,
    immersive: MutableState<Boolean>,
    idx: MutableIntState,
) {
    awaitEachGesture { deadPixelTapGesture(total, immersive, idx) }
}
