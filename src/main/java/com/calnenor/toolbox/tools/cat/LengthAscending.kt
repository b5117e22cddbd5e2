/*
 * Compares strings by length only, so equal lengths tie and a stable sort keeps their input order.
 */
package com.calnenor.toolbox.tools.cat

import kotlin.comparisons.compareValues

/** 按长度升序：短的在前。 */
private class LengthAscending : kotlin.Comparator<String> {
    override fun compare(a: String, b: String) = compareValues(a.length, b.length)
}
