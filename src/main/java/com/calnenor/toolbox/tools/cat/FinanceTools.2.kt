package com.calnenor.toolbox.tools.cat

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.textTool
import kotlin.math.abs

/** 读一栏的数：没填或不大于 0 就当场告诉人。 */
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

/** 金额格式化，特别大的数单走一种格式；算不出时提示检查输入。 */
private fun formatAmount(x: Double): String =
    if (x.isNaN() || x.isInfinite()) "算不出（检查输入的数）"
    else if (abs(x) >= 1e15) "".format(x)
    else "".format(x)

private fun financeTool(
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
