package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Reports every pointer event of each gesture to onEvent without consuming them.
 */
suspend fun PointerInputScope.awaitEveryPointer(onEvent: (PointerEvent) -> Unit) {
    awaitEachGesture {
        // 不吃掉事件，子项保持正常的点按行为
        awaitFirstDown(requireUnconsumed = false)
        // Runs until no pointer stays pressed, so the final release event is reported too.
        do {
            val event = awaitPointerEvent()
            onEvent(event)
        } while (event.changes.any { it.pressed })
    }
}
