/*
 * Draws the frequency, shape and volume controls for the tone generator inside a column. Shapes
 * are split over two segmented rows. The first offers the first four SHAPES entries and the second
 * offers the rest. Both rows write the same shape holder, shifting their local index by 4.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.media.TonePlayer

import kotlin.math.roundToInt

/**
 * Each control writes both its Compose state and the live TonePlayer flags, so a running tone
 * follows the change without a restart. When flags() is null, only the state is updated.
 */
internal class ToneSettingsContent(
    private val freq: MutableFloatState,
    private val shape: MutableIntState,
    private val gain: MutableFloatState,
) {
    /**
     * This is declared as an operator extension on ColumnScope, so callers reach it with
     * with(instance) { invoke() } inside a column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The frequency slider's range tops out at 20000 Hz, the same value used as the sweep's
        // end, so a sweep never starts above where it ends.
        SettingRow("频率", value = "%.1f".format(freq.floatValue) + " Hz")
        // The label shows one decimal, so 440.04 reads as "440.0 Hz".
        Slider(
            value = freq.floatValue,
            onValueChange = { freq.floatValue = it; TonePlayer.flags()?.freq = it.toDouble() },
            valueRange = 20f..20000f,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = calnenorSliderColors(),
        )
        // The shape state indexes SHAPES directly, so it must stay within SHAPES' bounds.
        SettingRow("波形", value = AudioTools3.SHAPES[shape.intValue])
        // This row holds shapes 0 to 3. Later shapes sit in the next row, offset by 4.
        SegmentedControl(
            options = AudioTools3.SHAPES.take(4),
            selectedIndex = shape.intValue,
            onSelected = { shape.intValue = it; TonePlayer.flags()?.shape = AudioTools3.SHAPE_MAP[it] },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        )
        // Shapes from index 4 on (noise / sweep) are listed in their own row
        SegmentedControl(
            options = AudioTools3.SHAPES.drop(4).map { s -> "噪/扫·$s" },
            selectedIndex = shape.intValue - 4,
            onSelected = { shape.intValue = it + 4; TonePlayer.flags()?.shape = AudioTools3.SHAPE_MAP[it + 4] },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        )
        // The slider uses its default 0 to 1 range, shown as a percent: 0.755 gives 76%.
        SettingRow("音量", value = "${(gain.floatValue * 100).roundToInt()}%")
        // Gain goes to TonePlayer's flags as a Float, while the frequency slider converts its
        // value to Double first.
        Slider(
            value = gain.floatValue,
            onValueChange = { gain.floatValue = it; TonePlayer.flags()?.gain = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = calnenorSliderColors(),
        )
    }
}
