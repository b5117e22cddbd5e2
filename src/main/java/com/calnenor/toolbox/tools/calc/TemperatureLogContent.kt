/*
 * Draws the temperature log held in log, where each entry pairs an epoch-millisecond time with a
 * Celsius value and the last entry is taken as the latest. Once loaded is true and the list is
 * non-empty, it shows a sparkline and the count with min, max and mean. Below that come the latest
 * reading with its change from the one before, up to eight rows with their CalcTools2 zone, and a
 * clear button that empties log, clears the stored log and sets note.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.App
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// 体温记录：走势、统计、最近 8 条与清空按钮
@Composable
fun ColumnScope.TemperatureLogContent(loaded: MutableState<Boolean>, log: androidx.compose.runtime.MutableState<List<Pair<Long,Double>>>, note: androidx.compose.runtime.MutableState<String>) {
            // Nothing below runs until loaded is true, so a log that is still loading shows the
            // empty text instead of stale or partial values.
            if (!loaded.value || log.value.isEmpty()) {
                Text(text = "还没有记录", color = tokens().secondaryLabel, fontSize = 14.sp)
            } else {
                val vals = log.value.map { it.second }
                // Formats month-day and hour-minute with no year. It is built on each composition
                // and used for both the latest line and the rows.
                val timeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                // Monospace gives every block character the same width, so the sparkline reads
                // evenly.
                Text(text = CalcTools2.sparkline(vals), color = tokens().label, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
                // Readings of 36.5, 37.0 and 38.2 show min 36.5, max 38.2 and mean 37.2.
                Text(
                    text = "共 ${vals.size} 次　最低 ${"%.1f".format(vals.min())}　最高 ${"%.1f".format(vals.max())}　平均 ${"%.1f".format(vals.average())}",
                    color = tokens().secondaryLabel, fontSize = 13.sp
                )
                // With one reading the change is 0.0 and prints as "+0.0". Example: 36.8 then 37.3
                // gives a change of +0.5.
                val lastDelta = if (vals.size >= 2) vals.last() - vals[vals.size - 2] else 0.0
                Text(
                    text = "最近一次 ${timeFmt.format(Date(log.value.last().first))}　${"%.1f".format(vals.last())}℃（${if (lastDelta >= 0) "+" else ""}${"%.1f".format(lastDelta)}）",
                    color = tokens().label, fontSize = 14.sp
                )
                // takeLast then reversed puts the newest reading first, and never more than eight
                // rows.
                log.value.takeLast(8).reversed().forEach { (ts, v) ->
                    SettingRow(timeFmt.format(Date(ts)), CalcTools2.zone(v), "${"%.1f".format(v)} ℃", showChevron = false)
                }
                // The list is cleared in state right away, so the screen empties before the stored
                // log is cleared on App.scope.
                PrimaryButton("清空记录", destructive = true, onClick = {
                    log.value = emptyList(); App.scope.launch { clearTempLog() }; note.value = "已清空"
                })
            }
        }
