/*
 * Groups strings by their lowercase form, so "Cat" and "cat" share the key "cat".
 */
package com.calnenor.toolbox.tools.cat

private class LowercaseWordGrouping(
    private val source: Iterable<String>
) : kotlin.collections.Grouping<String, String> {

    override fun keyOf(element: String) = element.lowercase()

    override fun sourceIterator() = source.iterator()
}
