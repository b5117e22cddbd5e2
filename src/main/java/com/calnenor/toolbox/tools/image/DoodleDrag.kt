/*
 * Records a drag on the drawing surface as a pen stroke: each position is divided by the current
 * view size so points fall in 0..1 whatever the screen, they gather in draft while the finger
 * moves, and they move into strokes on release.
 */
package com.calnenor.toolbox.tools.image

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// 画板手势：拖动记录一笔，坐标按画板尺寸归一化；松手时点数够则存为一笔。
internal suspend fun PointerInputScope.detectDoodleDrag(
    draft: MutableState<List<Pair<Float, Float>>>,
    viewSize: MutableState<Pair<Float, Float>>,
    strokes: MutableState<List<ImageTools2.PenStroke>>,
    palette: List<Int>,
    colorIdx: MutableIntState,
    penRatio: MutableFloatState,
    ) {
    detectDragGestures(
        onDragStart = { p ->
            draft.value = listOf(p.x / viewSizeOf(viewSize).first to p.y / viewSizeOf(viewSize).second)
        },
        onDrag = { change, _ ->
            val nx = change.position.x / viewSizeOf(viewSize).first
            val ny = change.position.y / viewSizeOf(viewSize).second
            draft.value = draft.value + (nx to ny)
            change.consume()
        },
        onDragEnd = {
            val pts = draft.value
            if (pts.size > 1) {
                // Color and width are read at release, so the stroke takes whatever was selected
                // at that moment.
                strokes.value = strokes.value + ImageTools2.PenStroke(
                    pts, palette[colorIndexOf(colorIdx)], penRatioOf(penRatio),
                )
            }
            draft.value = emptyList()
        },
        onDragCancel = { draft.value = emptyList() },
    )
}

internal fun viewSizeOf(viewSize: MutableState<Pair<Float, Float>>): Pair<Float, Float> = viewSize.value
internal fun colorIndexOf(colorIdx: MutableIntState): Int = colorIdx.intValue
internal fun penRatioOf(penRatio: MutableFloatState): Float = penRatio.floatValue
