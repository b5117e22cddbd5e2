/*
 * Sorts map entries by their Int value, largest first.
 */
package com.calnenor.toolbox.tools.cat

import kotlin.comparisons.compareValues

private class CharCountDescending : Comparator<Map.Entry<String, Int>> {

    override fun compare(
        a: Map.Entry<String, Int>,
        b: Map.Entry<String, Int>
    ): Int {

        // With the arguments swapped, values 5 and 2 give a negative result, so 5 comes first.
        return compareValues(
            b.value,
            a.value
        )
    }
}
