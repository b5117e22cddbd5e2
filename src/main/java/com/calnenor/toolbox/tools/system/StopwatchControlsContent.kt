/*
 * Draws the timer controls: a two-segment switch picks the mode, where 0 is the stopwatch and any
 * other value the countdown, and the rows below follow that mode. All state comes from the caller.
 * This code only writes mode, running, elapsed, laps, amount and unit from user input, and shows
 * left while a countdown runs and seconds otherwise. Countdown's running flag, end time and exact
 * flag are read straight from Countdown on each recomposition.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.system.Countdown
import com.calnenor.toolbox.ui.Field

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ColumnScope.StopwatchControlsContent(
    units: List<String>,
    left: Int,
    seconds: Int,
    mode: MutableIntState,
    running: MutableState<Boolean>,
    elapsed: MutableLongState,
    laps: MutableState<List<Long>>,
    amount: MutableState<String>,
    unit: MutableIntState,
) {
    SegmentedControl(
        items = listOf("秒表", "倒计时"),
        selectedIndex = mode.intValue,
        onSelect = {
            if (it != mode.intValue) {
                // Switching modes stops the run and clears elapsed and laps, so one mode's reading
                // never carries into the other. Tapping the segment that is already selected
                // changes nothing.
                running.value = false
                mode.intValue = it
                elapsed.longValue = 0L
                laps.value = emptyList()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
    )
    if (mode.intValue == 0) {
        SettingRow(
            title = "已走",
            subtitle = "已计次 ${laps.value.size} 条",
            trailing = SystemTools2.fmtHms(elapsed.longValue),
            mark = "时",
            markColor = AppleColors.blue
        )
    } else {
        // Only digits are kept, at most five, so typing "12a345678" stores "12345".
        Field(
            "倒计时时长",
            amount.value,
            { amount.value = it.filter(Char::isDigit).take(5) },
            numeric = true,
            hint = if (Countdown.running()) "正在计，先取消才能改" else "填一个数，下面选单位"
        )
        if (!Countdown.running()) {
            SegmentedControl(units, unit.intValue, { unit.intValue = it },
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // While a countdown runs, the subtitle turns Countdown.endWall, as epoch milliseconds,
        // into HH:mm:ss in the default time zone. When Countdown.exact is 0, it adds a note that
        // it may ring up to half a minute late.
        SettingRow(
            title = if (Countdown.running()) "还剩" else "设定时长",
            subtitle = if (Countdown.running())
                "到点 ${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(Countdown.endWall))}" +
                        if (Countdown.exact == 0) "（精确闹钟未授权，最多少等半分钟）" else ""
            else "可以关掉这一页、熄屏、把应用划掉，到点照样响",
            trailing = if (Countdown.running()) SystemTools2.fmtLong(left.toLong())
            else SystemTools2.fmtLong(seconds.toLong()),
            mark = "钟",
            markColor = AppleColors.orange
        )
    }
}
