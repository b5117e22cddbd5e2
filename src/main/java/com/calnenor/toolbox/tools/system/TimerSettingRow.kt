/*
 * Turns the shared timer state into one settings row: the work flag picks the title, short label
 * and color, and the remaining seconds become the shown value.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

class TimerSettingRow(
    private val work: androidx.compose.runtime.MutableState<Boolean>,
    private val done: androidx.compose.runtime.MutableIntState,
    private val left: androidx.compose.runtime.MutableIntState
) {
    @Composable
    fun ColumnScope.Content() {
        // Minutes are left unpadded and seconds are zero-padded, so 1500 shows as 25:00 and 65 as
        // 1:05.
        SettingRow(
            if (work.value) "专注中" else "休息中",
            "已完成 ${done.intValue} 个番茄",
            String.format("%d:%02d", left.intValue/60, left.intValue%60),
            if (work.value) "专" else "休",
            if (work.value) AppleColors.red else AppleColors.green,
            false
        )
    }
}
