package com.calnenor.toolbox.tools.calc

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.liveTool
import com.calnenor.toolbox.ui.rememberTicker
import com.calnenor.toolbox.ui.textTool
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp

/**
 * Calculator tools of the CALC category.
 */
object CalcTools {

    // ─────────────────────────────── helpers ───────────────────────────────

    private fun t(
        id: String,
        title: String,
        summary: String,
        keywords: List<String> = emptyList(),
        vararg fields: FieldSpec,
        button: String = "计算",
        run: Inputs.() -> String,
    ): ToolDescriptor =
        textTool(Category.CALC, "calc.$id", title, summary, keywords, *fields, button = button, run = run)

    private fun live(
        id: String,
        title: String,
        summary: String,
        keywords: List<String> = emptyList(),
        content: @Composable () -> Unit,
    ): ToolDescriptor =
        liveTool(Category.CALC, "calc.$id", title, summary, keywords, Tier.PURE, emptyList(), content)

    private fun money(v: Double): String = "%,.2f".format(v)

    // Formats with d decimals, then drops trailing zeros and a dangling point.
    private fun y(v: Double, d: Int = 2): String {
        // For example, y(2.50) gives "2.50", then "2.5", and y(3.0) gives "3".
        val s = "%.${d}f".format(v)
        val trimmed = s.trimEnd('0').trimEnd('.')
        return if (trimmed.isEmpty()) "0" else trimmed
    }

    private fun erf(x: Double): Double {
        // Abramowitz & Stegun 7.1.26
        val sign = if (x < 0) -1.0 else 1.0
        val ax = abs(x)
        // The 7.1.26 approximation holds only for x ≥ 0, so the sign is split off and applied
        // again at the end, using erf(-x) = -erf(x).
        val t = 1.0 / (1.0 + 0.3275911 * ax)
        val y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t -
                0.284496736) * t + 0.254829592) * t * exp(-ax * ax)
        return sign * y
    }

    // --- Age Calculator ---
    @Composable
    private fun AgeBody() {
        var born by remember { mutableStateOf("1995-06-15") }
        // Recomposes every second, so the clock and the day counts keep moving while the screen is
        // open.
        rememberTicker(1_000L)
        // A new SimpleDateFormat on each recompose; this format is lenient, so inputs like
        // 1995-13-40 roll over instead of failing, and only unparsable text gives null.
        val parsed = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(born.trim()) }.getOrNull()
        Column {
            GroupCard { BasicTextField(value = born, onValueChange = { born = it }) }
            if (parsed != null) {
                val nowMs = System.currentTimeMillis()
                // 周岁：向后逐年推算至今天之前；剩余按日历自然月数
                val bc = Calendar.getInstance().apply { time = parsed }
                var years = 0
                // Counts whole years by adding one more year to the birth date until the result
                // would pass now, so an age rises on the birthday itself. shift is passed the
                // calendar, not a copy, so each probe is assumed not to move bc.
                while (shift(bc, Calendar.YEAR, years + 1) <= nowMs) years++
                val afterY = shiftOf(bc, Calendar.YEAR, years)
                var months = 0
                // Months are added to the year-advanced date, not the birth date, so calendar
                // month lengths are respected; a 31st rolling into a short month follows
                // Calendar's clamping.
                while (shift(afterY, Calendar.MONTH, months + 1) <= nowMs) months++
                val afterM = shiftOf(afterY, Calendar.MONTH, months)
                // What is left after whole months, floored to days. For example, 2 days 23 hours
                // gives 2.
                val days = ((nowMs - afterM.timeInMillis) / 86_400_000L).toInt()

                val totalDays = ((nowMs - parsed.time) / 86_400_000L)
                // 到下次生日
                val nb = Calendar.getInstance().apply {
                    timeInMillis = nowMs
                    set(Calendar.MONTH, bc.get(Calendar.MONTH))
                    set(Calendar.DAY_OF_MONTH, bc.get(Calendar.DAY_OF_MONTH))
                }
                // If this year's birthday is today or already past, the next one is a year on. A
                // birthday due later today still counts as this year.
                if (nb.timeInMillis <= nowMs) nb.add(Calendar.YEAR, 1)
                SectionLabel("此刻", SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(nowMs)))
                GroupCard {
                    SectionLabel("周岁", "$years 岁 $months 个月 $days 天")
                    SectionLabel("出生", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parsed))
                    SectionLabel("已度过", "$totalDays 天")
                    SectionLabel("距下次生日", "${(nb.timeInMillis - nowMs) / 86_400_000L} 天")
                }
                ResultBox("周岁按生日当天满算。")
            } else {
                ResultBox("日期没填对，按 1995-06-15 这样写。")
            }
        }
    }

}
