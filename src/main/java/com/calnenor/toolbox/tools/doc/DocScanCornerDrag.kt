/*
 * Lets the user drag the corners of a crop quad stored as view-relative fractions. A drag grabs
 * the nearest corner, moves it with the pointer clamped to the view, and releases it when the drag
 * ends or is cancelled.
 */
package com.calnenor.toolbox.tools.doc

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectCornerDrag(quad: MutableState<List<Offset>>) {
    // Index of the grabbed corner; -1 means none is held, and onDrag then moves nothing.
    var corner = -1
    // Quad corners are kept as fractions of the view size.
    val w = size.width.coerceAtLeast(1).toFloat(); val h = size.height.coerceAtLeast(1).toFloat()
    detectDragGestures(
        onDragStart = { o ->
            corner = DocScanTools.nearestCorner(Offset(o.x / w, o.y / h), quad.value)
        },
        onDragEnd = { corner = -1 },
        onDragCancel = { corner = -1 },
        onDrag = { change, _ ->
            if (corner >= 0) {
                // Uses the absolute pointer position rather than the delta, so the corner jumps to
                // the finger. For example, x = -20 on a 400 px view clamps to 0.
                val nx = (change.position.x / w).coerceIn(0f, 1f)
                val ny = (change.position.y / h).coerceIn(0f, 1f)
                // Assigns a new list so the state sees a change and recomposes.
                quad.value = quad.value.mapIndexed { i, p -> if (i == corner) Offset(nx, ny) else p }
            }
            change.consume()
        })
}
