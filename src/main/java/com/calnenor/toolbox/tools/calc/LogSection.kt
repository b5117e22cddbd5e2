/*
 * Renders the step log once loading has finished. It shows a sparkline and an average over the
 * last 14 entries, and how many of them meet a fixed 6000-step goal. It then lists rows for the
 * last seven entries, newest first. When nothing is loaded or the log is empty, it shows a
 * placeholder text instead.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens

import kotlin.math.roundToInt

internal class LogSection(
    private val loaded: androidx.compose.runtime.MutableState<Boolean>,
    private val log: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        if (loaded.value && log.value.isNotEmpty()) {
            // Entries come in list order, which is append order. With 20 entries, last holds
            // entries 7 to 20, and the average never runs on an empty list here.
            val last = log.value.takeLast(14)
            val avg = last.map { it.second.toDouble() }.average()
            val goal = 6000
            Text(
                CalcTools2.sparkline(last.map { it.second.toDouble() }) + "  ${last.size} 天",
                color = tokens().label, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
            )
            Text(
                "平均 ${avg.roundToInt()} 步　达标 ${last.count { it.second >= goal }}/${last.size}（目标 $goal）",
                color = tokens().secondaryLabel, fontSize = 13.sp,
            )
            // Rows run newest to oldest. The divider is dropped on the row whose day matches the
            // oldest of the seven, which is the bottom row.
            last.takeLast(7).reversed().forEach { (d, v) ->
                SettingRow(
                    title = d,
                    subtitle = "${"%.1f".format(v / 1000.0 * 0.65)} 公里（按 650 步/公里估）",
                    value = "$v 步",
                    showDivider = d != last.takeLast(7).first().first,
                )
            }
        } else {
            Text("还没有记录", color = tokens().secondaryLabel, fontSize = 14.sp)
        }
    }
}
