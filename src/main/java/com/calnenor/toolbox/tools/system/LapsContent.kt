package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
fun ColumnScope.LapsContent(laps: MutableState<List<Long>>) {
    // Only the first 30 laps are listed; numbering and split times still use the full list.
    val shown = laps.value.take(30)
    // Laps are stored newest first. Row i is numbered size - i, and its split is v minus the next,
    // older lap. For example, laps [90, 50, 20] give splits of 40, 30 and 20 (the oldest from 0).
    shown.forEachIndexed { i, v ->
        SettingRow(
            title = "第 ${laps.value.size - i} 次",
            subtitle = "这一段 ${SystemTools2.fmtHms(v - (laps.value.getOrNull(i + 1) ?: 0L))}",
            trailing = SystemTools2.fmtHms(v),
            mark = "录",
            markColor = AppleColors.green,
            divider = i != shown.lastIndex
        )
    }
}
