/*
 * Renders start and end sliders over fractions of the media duration, plus a row with the selected
 * length. The sliders read and write the shared from/to states, which trimExportLaunch later
 * converts to milliseconds.
 */
package com.calnenor.toolbox.tools.audio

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

internal class TrimSettingsContent(
    private val info: MediaInfo,
    private val from: MutableFloatState,
    private val to: MutableFloatState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val fromMs = TimeFormat.clock((info.durationMs * from.floatValue).toLong())
        SettingRow(label = "起点", valueText = fromMs)
        // The start is clamped to at least 0.01 below the current end, so a drag past it stops
        // there; with to = 0.5, a drag to 0.7 sets 0.49.
        Slider(
            value = from.floatValue,
            onValueChange = remember { { v: Float -> from.floatValue = minOf(v, to.floatValue - 0.01f) } },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            colors = calnenorSliderColors(),
        )

        val toMs = TimeFormat.clock((info.durationMs * to.floatValue).toLong())
        SettingRow(label = "止点", valueText = toMs, divider = true)
        // The end is held at least 0.01 above the current start, so a drag never brings the two
        // handles together or crosses them.
        Slider(
            value = to.floatValue,
            onValueChange = remember { { v: Float -> to.floatValue = maxOf(v, from.floatValue + 0.01f) } },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            colors = calnenorSliderColors(),
        )

        // The length comes from the fraction difference times the duration, e.g. (0.5 - 0.25) ×
        // 90000 ms = 22500 ms.
        val selLen = ((to.floatValue - from.floatValue) * info.durationMs).toLong()
        SettingRow(label = "选中时长", valueText = TimeFormat.clock(selLen))
    }
}
