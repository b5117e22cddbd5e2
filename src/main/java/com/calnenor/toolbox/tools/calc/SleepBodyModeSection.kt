/*
 * Draws the top card of the sleep page: a read-only current time, the HH:MM text field bound to
 * clock, and a two-way switch bound to mode. Edits go straight into the state that SleepBody owns,
 * so the next recomposition recomputes the suggested times.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.ui.Field
import java.util.Calendar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun ColumnScope.SleepBodyModeSection(
    nowCal: Calendar, clock: MutableState<String>, mode: MutableIntState
) {
    SettingRow(
        "现在", value = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(nowCal.timeInMillis)),
        icon = "钟", valueColor = AppleColors.blue
    )
    Field(
        "时间（HH:MM）", clock.value, { clock.value = it },
        hint = "想几点起，或者打算几点睡"
    )
    // Index 0 (几点该睡) matches SleepBody's mode 0, which works backward from a wake time. Index 1
    // works forward from a bedtime.
    SegmentedControl(
        options = listOf("几点该睡", "几点起床"), selected = mode.intValue,
        onSelect = { mode.intValue = it },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
    )
}
