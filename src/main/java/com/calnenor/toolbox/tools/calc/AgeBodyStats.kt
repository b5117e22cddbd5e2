/*
 * Shows the age figures that AgeBody computes as four rows: the full age in years, months and
 * days, the total days lived with week and hour equivalents, the exact span since birth, and the
 * countdown to the next birthday. Each value arrives already computed except these simple unit
 * conversions. The countdown row is the last one, so it has no divider.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.ui.humanSpan
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
internal fun ColumnScope.AgeBodyStats(
    y: Int,
    m: Int,
    daysRest: Int,
    totalDays: Long,
    now: Long,
    parsed: Date,
    next: Calendar
) {
    SettingRow("周岁",
            value = "$y 岁 $m 个月 $daysRest 天", icon = "钟",
            valueColor = AppleColors.blue)
        // A total of 11,500 days shows as 1642 weeks (the week count is cut down to a whole
        // number) and 276000 hours.
        SettingRow("已经活了", sub = "约 ${totalDays / 7} 周 · ${totalDays * 24} 小时",
            value = "$totalDays 天")
        SettingRow("按秒计", sub = "每秒重算一次", value = humanSpan(now - parsed.time))
        // next is always after now in AgeBody, so the gap is positive. The day count in value is
        // truncated by whole-millisecond-day division, so 1.9 days shows as 1.
        SettingRow("距下次生日",
            sub = "${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(next.timeInMillis))} · ${humanSpan(next.timeInMillis - now)}",
            value = "${(next.timeInMillis - now) / 86_400_000} 天", divider = false
        )
}
