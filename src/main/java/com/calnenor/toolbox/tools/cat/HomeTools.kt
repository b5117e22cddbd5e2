package com.calnenor.toolbox.tools.cat

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.textTool
import kotlin.math.abs
import kotlin.math.roundToInt

private fun homeTool(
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

/** 数字别拖一串小数尾巴，两位就够用。 */
private fun formatFixed(x: Double, digits: Int = 2): String {
    if (x.isNaN() || x.isInfinite()) return ""
    val text = "%.${digits}".format(x).trimEnd('0').trimEnd(*charArrayOf())
    return if (text.isBlank()) "0" else text
}

private fun cosOf(rad: Double): Double = kotlin.math.cos(rad)
private fun absPct(x: Double): Double = abs(x)

/** 向上取到 1.5/2.5/4/6/10 这几档，超过 6 一律取 10。 */
private fun ceil2(x: Double): Double = when {
    x <= 1.5 -> 1.5
    x <= 2.5 -> 2.5
    x <= 4.0 -> 4.0
    x <= 6.0 -> 6.0
    else -> 10.0
}

/** 取不小于 x 的最小常用档位，超出最大档时原样返回。 */
private fun ceilStd(x: Double): Double =
    listOf(6.0, 10.0, 16.0, 20.0, 25.0, 32.0, 40.0, 63.0).firstOrNull { it >= x } ?: x

/** 把时、分折成分钟数；没填分钟当 0。 */
private fun clockToMin(s: String): Int {
    val parts = s.split(*charArrayOf())
    val h = parts.getOrNull(0)?.toDoubleOrNull() ?: error("")
    val m = parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0
    return (h * 60 + m).toInt()
}

/** 把分钟折回一天之内，拼成“时:分”。 */
private fun fmtFromMin(m: Double): String {
    val day = 24 * 60
    var v = m.roundToInt() % day
    if (v < 0) v += day
    val h = v / 60
    val mi = v % 60
    return "$h:${"".format(mi)}"
}
