/*
 * Lists suggested sleep times as rows. Each row shows the clock time, the cycle count and sleep
 * length, and the time until it starts from now. No row is drawn after the last divider.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.ui.humanSpan

@Composable
internal fun ColumnScope.SleepBodySchedule(rows: List<Pair<Int, Int>>, nowMin: Float) {
    // The gap adds 1440 before taking the remainder so that times earlier today wrap to tomorrow.
    // At 21:40 (1300) a 22:16 row (1336) is 36 minutes, or 2,160,000 ms, away.
    rows.forEachIndexed { i, (c, minutesOfDay) ->
        val gap = ((minutesOfDay - nowMin + 1440) % 1440 * 60_000L).toLong()
        SettingRow(
            title = String.format("%02d:%02d", minutesOfDay / 60, minutesOfDay % 60),
            sub = "$c 个周期 · 睡 ${c * 90 / 60} 小时 ${c * 90 % 60} 分",
            value = "还有 ${humanSpan(gap)}", divider = i != rows.lastIndex
        )
    }
}
