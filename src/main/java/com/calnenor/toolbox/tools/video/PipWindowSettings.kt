/*
 * Provides the settings card body for a small overlay window. A segmented control picks one of the
 * given corner labels, and a slider sets the window's width as a fraction of the frame. Both
 * controls read and write state objects held by the caller, so the caller sees every change and
 * this class keeps no state of its own.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import kotlin.math.roundToInt

// Settings card content for the overlay window: corner position and relative size.
internal class PipWindowSettings(
    private val corners: List<String>,
    private val corner: MutableState<Int>,
    private val size: MutableFloatState
) {
    /**
     * Called with the card's column scope but only emits rows into it; the scope itself is not
     * used.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The trailing label reads corners at the selected index, so corner must always stay
        // within the corners list.
        SettingRow("小窗位置", trailing = corners[corner.value])
        // Tapping a segment stores that segment's index, so a selection made here always matches a
        // position in corners.
        SegmentedControl(
            items = corners,
            selected = corner.value,
            onSelected = { corner.value = it },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // The fraction is shown as a percentage of frame width, for example 0.15 shows as 15%.
        SettingRow("小窗大小", trailing = "${(size.value * 100).roundToInt()}% 画面宽")
        // Dragging keeps size between 0.15 and 0.5, which the row above shows as 15% to 50% of
        // frame width.
        Slider(
            value = size.value,
            onValueChange = { size.value = it },
            valueRange = 0.15f..0.5f,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = calnenorSliderColors()
        )
    }
}
