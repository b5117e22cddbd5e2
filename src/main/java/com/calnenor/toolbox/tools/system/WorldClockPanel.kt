/*
 * Shows the local date and time and, for a fixed list of cities, each city's time and its hour
 * difference from local time, all derived from one shared millisecond timestamp. An effect started
 * once writes the current time into that state every 500 ms, and because every row reads it, each
 * write recomposes the panel. Offsets for the other zones are taken at that same instant and
 * compared with the default zone's offset.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.SettingRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay

internal object WorldClockPanel {
    @Composable operator fun invoke() {
        // Pairs of display label and zone id; TimeZone.getTimeZone returns GMT for an id it does
        // not recognise, so a misspelled id would show GMT time rather than fail.
        val zones = listOf(
            "北京" to "Asia/Shanghai", "东京" to "Asia/Tokyo", "首尔" to "Asia/Seoul",
            "新加坡" to "Asia/Singapore", "曼谷" to "Asia/Bangkok", "迪拜" to "Asia/Dubai",
            "莫斯科" to "Europe/Moscow", "伦敦" to "Europe/London", "巴黎" to "Europe/Paris",
            "纽约" to "America/New_York", "洛杉矶" to "America/Los_Angeles", "悉尼" to "Australia/Sydney",
        )
        val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
        // Refresh the current time every 500 ms
        LaunchedEffect(Unit) {
            // The loop ends only when the effect's coroutine is cancelled as this content leaves
            // composition; keyed on Unit, it never restarts on recomposition.
            while (true) { now.longValue = System.currentTimeMillis(); delay(500) }
        }
        Column {
            SectionLabel("本地", TimeZone.getDefault().id)
            GroupCard {
                // Locale.US keeps the digits ASCII whatever the device locale is; the text uses
                // the default zone.
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(now.longValue))
                SettingRow(fmt, "每秒自动刷新", icon = "钟", iconColor = AppleColors.blue, showDivider = false)
            }
            SectionLabel("其他时区")
            GroupCard {
                // Offsets are taken at the current instant, so daylight saving on either side is
                // reflected in the hour difference.
                val localOffset = TimeZone.getDefault().getOffset(now.longValue)
                zones.forEachIndexed { i, (name, id) ->
                    val z = TimeZone.getTimeZone(id)
                    // Half-hour offsets keep the fraction: a zone 5.5 hours behind shows 5.5.
                    val diffHours = (z.getOffset(now.longValue) - localOffset) / 3_600_000f
                    // Example: with a local offset of +8 h and London at +1 h in summer, (3600000
                    // - 28800000) / 3600000 = -7, which takes the else branch and shows 比本地慢 7 小时;
                    // only the magnitude goes to SystemTools.trim.
                    val diffText = when {
                        diffHours == 0f -> "与本地相同"
                        diffHours > 0 -> "比本地快 ${SystemTools.trim(diffHours)} 小时"
                        else -> "比本地慢 ${SystemTools.trim(-diffHours)} 小时"
                    }
                    // The format is created per row because each one carries its own zone.
                    val fmt = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = z }.format(Date(now.longValue))
                    // The last row drops its divider so the card ends cleanly.
                    SettingRow(name, diffText, fmt, showDivider = i != zones.lastIndex)
                }
            }
        }
    }
}
