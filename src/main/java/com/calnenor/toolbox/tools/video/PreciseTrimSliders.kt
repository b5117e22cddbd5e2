/*
 * Draws the start and end sliders of a trim selection, plus a row for its length. Both positions
 * are fractions of the media duration held in caller-owned states. Each slider's change handler
 * clamps its value against the other, so start and end stay at least 0.01 apart. The three rows
 * turn fractions into clock text through TimeFormat.clock.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat

internal class PreciseTrimSliders(private val info: MediaInfo, private val from: MutableFloatState, private val to: MutableFloatState) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Positions are 0..1 fractions of the duration; a 60000 ms clip at 0.25 shows 15000 ms.
        SettingRow("起点", null, TimeFormat.clock((info.durationMs * from.floatValue).toLong()))
        // 起点始终保持在止点之前
        val onFromChange: (Float) -> Unit = remember {
            { it -> from.floatValue = minOf(it, to.floatValue - 0.01f) }
        }
        // Slider's default range is 0..1, matching the fraction stored in from.
        Slider(from.floatValue, onFromChange, Modifier.fillMaxWidth().padding(horizontal = 16.dp), colors = calnenorSliderColors())
        SettingRow("止点", null, TimeFormat.clock((info.durationMs * to.floatValue).toLong()))
        // 止点始终保持在起点之后
        val onToChange: (Float) -> Unit = remember {
            { it -> to.floatValue = maxOf(it, from.floatValue + 0.01f) }
        }
        // With a 60000 ms clip the 0.01 gap is 600 ms. If the start is 0.4 and the end is dragged
        // to 0.3, the end becomes 0.41 instead.
        Slider(to.floatValue, onToChange, Modifier.fillMaxWidth().padding(horizontal = 16.dp), colors = calnenorSliderColors())
        // Selected length is the fraction gap times the duration, not the end time.
        SettingRow("选中", null, TimeFormat.clock(((to.floatValue - from.floatValue) * info.durationMs).toLong()))
    }
}
