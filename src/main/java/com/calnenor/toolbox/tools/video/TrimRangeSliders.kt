/*
 * Shows a start slider and an end slider, each with its clock time, and a final row with the
 * selected length. The sliders write directly into the from and to states, which other code such
 * as the export task reads. Each handler clamps against the other state's current value, so the
 * order is kept while either slider is dragged.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat

/** 截取区间选择：起点/止点两个滑块（相互保持至少 0.01 的间距），实时显示选中时长。 */
@Composable
internal fun ColumnScope.TrimRangeSliders(info: MediaInfo, from: MutableFloatState, to: MutableFloatState) {
  SettingRow(
    "起点",
    trailing = TimeFormat.clock((info.durationMs * from.floatValue).toLong()),
  )
  Slider(
    value = from.floatValue,
    onValueChange = { from.floatValue = minOf(it, to.floatValue - 0.01f) },
    colors = calnenorSliderColors(),
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
  )
  SettingRow(
    "止点",
    trailing = TimeFormat.clock((info.durationMs * to.floatValue).toLong()),
    divider = true,
  )
  Slider(
    value = to.floatValue,
    onValueChange = { to.floatValue = maxOf(it, from.floatValue + 0.01f) },
    colors = calnenorSliderColors(),
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
  )
  // With durationMs 60000, from 0.2 and to 0.5, this shows 18000 ms as a clock string.
  SettingRow("选中时长", trailing = TimeFormat.clock(((to.floatValue - from.floatValue) * info.durationMs).toLong()))
}
