/*
 * Comparator that orders map entries by their Int value, largest first.
 */
package com.calnenor.toolbox.tools.image

/** 按 entry 的值降序。 */
class EntryValueDescending<K> : Comparator<Map.Entry<K, Int>> {
    /**
     * The arguments are swapped: comparing entries with values 3 and 7 returns a positive result,
     * so 7 sorts first.
     */
    override fun compare(a: Map.Entry<K, Int>, b: Map.Entry<K, Int>) = compareValues(b.value, a.value)
}
