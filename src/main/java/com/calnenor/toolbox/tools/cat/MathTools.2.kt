package com.calnenor.toolbox.tools.cat

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.textTool
import java.util.Calendar

/** 小助手：注册一个“数字进去、算式摆出来”型的三件套。 */
private fun calc(
    id: String, title: String, summary: String,
    vararg fields: FieldSpec,
    keywords: List<String> = emptyList(),
    button: String = "",
    run: (Inputs) -> String
): ToolDescriptor = textTool(
    Category.CALC, "" + id, title, summary,
    keywords = keywords + listOf("", ""),
    fields = *fields, button = button, run = run
)

internal fun Inputs.pos(label: String): Double = num(label, Double.NaN).let {
    if (it.isNaN()) error("" + label + "」那栏没填数字")
    if (it <= 0) error("" + label + "」要填一个大于 0 的数")
    it
}

internal fun Inputs.any(label: String): Double = num(label, Double.NaN).let {
    if (it.isNaN()) error("" + label + "」那栏没填数字")
    it
}

/** 把一栏输入拆开，捞出其中所有的数。 */
internal fun Inputs.list(label: String): DoubleArray =
    raw(label).split(*charArrayOf()).mapNotNull { token ->
        token.trim().filter { it.isDigit() || it == '.' || it == '-' }.toDoubleOrNull()
    }.toDoubleArray()

/** 把算出来的数格式化成文字；算不出时给出提示。 */
internal fun n(x: Double): String = when {
    x.isNaN() || x.isInfinite() -> "算不出（检查输入的数）"
    x != 0.0 && (kotlin.math.abs(x) >= 1e15 || kotlin.math.abs(x) < 1e-9) ->
        "".format(x)
    else -> "".format(x).trimEnd('0').trimEnd(*charArrayOf()).ifBlank { "0" }
}

/** 把小数小时折进一天里，换成“时:分”。 */
internal fun fmtClock(h: Double): String {
    val t = (h % 24 + 24) % 24
    val hh = t.toInt(); val mm = ((t - hh) * 60).toInt()
    return "$hh:" + "".format(mm)
}

/** “9:40” → 580（分钟数）。 */
internal fun parseClock(s: String): Int {
    val p = s.split(*charArrayOf())
    val h = p.getOrNull(0)?.toDoubleOrNull() ?: error("时刻写成 9:40 这样")
    val m = p.getOrNull(1)?.toDoubleOrNull() ?: 0.0
    return (60 * h + m).toInt()
}

/** 年、月、日三个数 → Calendar。 */
internal fun parseDate(s: String): Calendar {
    val p = s.trim().split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
    if (p.size < 3) error("")
    return Calendar.getInstance().apply { clear(); set(p[0], p[1] - 1, p[2]) }
}

/** 闰年判断。 */
internal fun isLeap(y: Int) = y % 4 == 0 && y % 100 != 0 || y % 400 == 0

/** 距下一个生日还有几天：从出生日起一年年往后推，取第一个没过的。 */
internal fun nextBirthdayDays(birth: Calendar, now: Calendar): Long {
    val b = birth.clone() as Calendar
    // 已过则顶到下一年
    while (true) {
        val cand = b
        val inRange = cand.timeInMillis >= now.timeInMillis
        if (inRange) return (cand.timeInMillis - now.timeInMillis) / 86_400_000
        b.add(Calendar.YEAR, 1)
    }
}

/** 周一到周五的天数（不含起始日，含结束日；结束早于起始时为负）。 */
internal fun countWorkdays(a: Calendar, b: Calendar): Long {
    if (b.timeInMillis < a.timeInMillis) return -countWorkdays(b, a)
    var n = 0L
    val x = a.clone() as Calendar
    x.add(Calendar.DAY_OF_YEAR, 1)
    while (x.timeInMillis <= b.timeInMillis) {
        val dow = x.get(Calendar.DAY_OF_WEEK)
        if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) n++
        x.add(Calendar.DAY_OF_YEAR, 1)
    }
    return n
}
