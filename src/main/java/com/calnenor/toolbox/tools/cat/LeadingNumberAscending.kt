/*
 * Orders strings by a number parsed from a regex match in each string.
 */
package com.calnenor.toolbox.tools.cat

import kotlin.comparisons.compareValues

/** 前导数字升序（无数字落后）。 */
private class LeadingNumberAscending : kotlin.Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // No match, or a match that does not parse, yields Double.MAX_VALUE, so all such strings
        // tie with one another.
        val na = Regex("").find(a)?.value?.toDoubleOrNull() ?: Double.MAX_VALUE
        val nb = Regex("").find(b)?.value?.toDoubleOrNull() ?: Double.MAX_VALUE
        return compareValues(na, nb)
    }
}
