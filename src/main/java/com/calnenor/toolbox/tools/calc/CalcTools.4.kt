package com.calnenor.toolbox.tools.calc

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberTicker
import java.util.Calendar
import kotlin.math.roundToInt

object CalcTools {

    /** 复制 base，并在 field 上偏移 amount。 */
    private fun shiftOf(base: Calendar, field: Int, amount: Int): Calendar =
        (base.clone() as Calendar).also { c ->
            c.add(field, amount)
        }

    private fun shift(base: Calendar, field: Int, amount: Int): Long = shiftOf(base, field, amount).timeInMillis

    // 就寝/起床

    @Composable
    private fun SleepBody() {
        val mode = remember { mutableIntStateOf(0) } // 0 按起床算就寝，1 按入睡算起床
        val clock = remember { mutableStateOf("07:30") }
        // This re-renders every second so the wait in minutes stays current.
        rememberTicker(1000L)
        // Text without exactly one colon falls back to 07:30, and a part that is not a number
        // counts as 0.
        val (hStr, mStr) = clock.value.split(":").let { if (it.size == 2) it[0] to it[1] else "7" to "30" }
        // Clamped so a large hour still falls within 00:00..23:59.
        val target = ((hStr.toIntOrNull() ?: 0) * 60 + (mStr.toIntOrNull() ?: 0)).coerceIn(0, 24 * 60 - 1)
        val nowCal = Calendar.getInstance()
        val nowMin = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE) + nowCal.get(Calendar.SECOND) / 60f
        val fall = 14
        // Subtracting cycles can go negative and Kotlin's % keeps the sign, so the value is
        // shifted back into 0..1439. For example, 07:30 with 6 cycles gives 450-540-14=-104, which
        // becomes 1336 (22:16).
        val options = if (mode.intValue == 0)
            (6 downTo 3).map { c -> c to ((target - c * 90 - fall) % 1440 + 1440) % 1440 }
        else
            (4..6).map { c -> c to ((target + c * 90 + fall) % 1440) }
        Column {
            GroupCard { sleepCardOne(nowCal, clock, mode) }
            SectionLabel(if (mode.intValue == 0) "倒推入睡时刻" else "建议起床时刻", "含 $fall 分钟入睡时间")
            GroupCard {
                options.forEach { (c, m) ->
                    // 距该时刻还有多少分钟（跨零点取模）
                    val wait = (m - nowMin).mod(1440f).roundToInt()
                    CompactRow("%02d:%02d".format(m / 60, m % 60), sleepLabel(c, wait))
                }
            }
            ResultBox("一个周期约 90 分钟，醒来落在周期边界上最不困。入睡时间因人而异，默认按 $fall 分钟算。")
        }
    }

}
