/*
 * Keys each string by itself, case-sensitively, and iterates the given source in its own order.
 */
package com.calnenor.toolbox.tools.cat

private class WordGroupingSecond(
    private val source: Iterable<String>
) : kotlin.collections.Grouping<String, String> {

    override fun keyOf(element: String) = element

    override fun sourceIterator() = source.iterator()
}
