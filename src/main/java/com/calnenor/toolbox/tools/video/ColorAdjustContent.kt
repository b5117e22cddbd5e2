/*
 * Shows the editing controls for a color adjustment: a preset picker and four sliders for
 * brightness, contrast, saturation and warmth. Each control reads and writes a state object passed
 * in by the caller, so whoever holds those states sees every change as it happens.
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

internal class ColorAdjustContent(
    private val looks: List<String>,
    private val look: MutableState<Int>,
    private val brightness: MutableFloatState,
    private val contrast: MutableFloatState,
    private val saturation: MutableFloatState,
    private val warmth: MutableFloatState,
) {
    /**
     * Declared on ColumnScope so the rows and sliders stack in the caller's Column in the order
     * written here.
     */
    @Composable
    fun ColumnScope.Content() {
        // look.value indexes looks directly, so it must stay within 0 until looks.size or this
        // throws; the label shows the chosen preset's name.
        SettingRow("预设", currentValue = looks[look.value]); SegmentedControl(looks, look.value, { look.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
        // The "%+.2f" format always shows a sign, so 0.1 reads "+0.10"; String.format uses the
        // default locale, so the decimal mark may be a comma.
        SettingRow("亮度", currentValue = "%+.2f".format(brightness.floatValue)); Slider(brightness.floatValue, { brightness.floatValue = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), valueRange = -0.4f..0.4f, colors = calnenorSliderColors())
        // Contrast is printed without a sign because its range stays positive, from 0.6 to 1.8.
        SettingRow("对比", currentValue = "%.2f".format(contrast.floatValue)); Slider(contrast.floatValue, { contrast.floatValue = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), valueRange = 0.6f..1.8f, colors = calnenorSliderColors())
        SettingRow("饱和", currentValue = "%+.2f".format(saturation.floatValue)); Slider(saturation.floatValue, { saturation.floatValue = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), valueRange = -1f..1f, colors = calnenorSliderColors())
        // Warmth has the narrowest range, ±0.3, so small drags already change the value
        // noticeably.
        SettingRow("色温", currentValue = "%+.2f".format(warmth.floatValue)); Slider(warmth.floatValue, { warmth.floatValue = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), valueRange = -0.3f..0.3f, colors = calnenorSliderColors())
    }
}
