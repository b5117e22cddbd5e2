/*
 * Lays out the watermark controls inside the caller's column. A segmented selector writes the
 * position index, and two sliders write opacity and size, each with a row above showing the
 * current value.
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

/** Position, opacity and size controls shown inside the group card. */
@Composable
internal fun ColumnScope.WatermarkSettings(positions: List<String>, pos: MutableState<Int>, alpha: MutableFloatState, scale: MutableFloatState) {
  // pos.value must index into positions, or this lookup throws.
  SettingRow("位置", trailing = positions[pos.value])
  // Tapping a segment stores its index in pos, which also updates the label row above.
  SegmentedControl(positions, pos.value, { pos.value = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
  // The Slider's default range is 0 to 1, shown as a percent: 0.35 displays 35%.
  SettingRow("不透明度", trailing = "${(alpha.floatValue * 100).roundToInt()}%")
  // Opacity can go all the way to 0, which the label shows as 0%.
  Slider(alpha.floatValue, { alpha.floatValue = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    colors = calnenorSliderColors())
  // The percent is the fraction times 100, rounded: 0.22 shows as 22%.
  SettingRow("大小（占画面宽）", trailing = "${(scale.floatValue * 100).roundToInt()}%")
  // Size is a fraction of the frame width, limited to 8% through 60%; 0.083 rounds to 8%.
  Slider(scale.floatValue, { scale.floatValue = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    valueRange = 0.08f..0.6f, colors = calnenorSliderColors())
}
