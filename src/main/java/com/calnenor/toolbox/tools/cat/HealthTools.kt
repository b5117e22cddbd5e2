package com.calnenor.toolbox.tools.cat

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.textTool
import java.util.Calendar

private fun healthTool(
    id: String,
    title: String,
    summary: String,
    vararg fields: FieldSpec,
    button: String = "",
    run: (Inputs) -> String,
): ToolDescriptor = textTool(
    category = Category.CALC,
    id = "$id",
    title = title,
    summary = summary,
    keywords = listOf("", "", ""),
    fields = *fields,
    button = button,
    run = run,
)

private fun Inputs.requirePositive(label: String): Double {
    val v = num(label, Double.NaN)
    check(!v.isNaN()) { "$label」那栏没填数字" }
    check(v > 0) { "$label」要填大于 0 的数" }
    return v
}

private fun Inputs.requireNumber(label: String): Double {
    val v = num(label, Double.NaN)
    check(!v.isNaN()) { "$label」那栏没填数字" }
    return v
}

/** 把数压成不带啰嗦小数尾巴的字串，避免出现 33.400000001 这种。 */
private fun formatDecimals(x: Number, digits: Int = 1): String {
    val v = x.toDouble()
    if (v.isNaN() || v.isInfinite()) return ""
    val text = "%.${digits}".format(v).trimEnd('0').trimEnd(*charArrayOf())
    return if (text.isBlank()) "0" else text
}

/** 按体重、身高(cm)、年龄和性别估算每天的基础代谢（千卡）。 */
private fun kcalOf(w: Double, hcm: Double, age: Double, male: Boolean): Double =
    10 * w + 6.25 * hcm - 5 * age + if (male) 5.0 else -161.0

/** 把时、分折成分钟数；没填分钟当 0。 */
private fun clockMin(s: String): Int {
    val parts = s.split(*charArrayOf())
    val h = parts.getOrNull(0)?.toDoubleOrNull() ?: error("")
    return (60 * h + (parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0)).toInt()
}

/** 把分钟数拼回一天之内的“时:分”。 */
private fun fmtMin(m: Int): String {
    val h = m / 60 % 24
    return "$h:${"".format(m % 60)}"
}

/** 取出前三段数字当年、月、日。 */
private fun date(s: String): Calendar {
    val parts = s.trim().split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
    if (parts.size < 3) error("")
    return Calendar.getInstance().apply {
        clear()
        set(parts[0], parts[1] - 1, parts[2])
    }
}

private fun ymd(c: Calendar): String =
    "".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

private fun daysBetween(a: Calendar, b: Calendar): Long =
    (b.time.time - a.time.time) / 86_400_000L
