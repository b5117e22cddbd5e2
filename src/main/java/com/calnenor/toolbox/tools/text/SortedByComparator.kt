/*
 * Compares characters by their PinyinTable.of strings, using "zzzz" when it returns null.
 */
package com.calnenor.toolbox.tools.text

private class SortedByComparator<T> : Comparator<Char> {

    override fun compare(a: Char, b: Char): Int {
        val pa = PinyinTable.of(a) ?: "zzzz"
        val pb = PinyinTable.of(b) ?: "zzzz"
        return compareValues(pa, pb)
    }
}
