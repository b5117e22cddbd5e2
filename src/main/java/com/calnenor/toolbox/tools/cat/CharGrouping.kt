/*
 * Groups a text's characters, each keyed by that Char as a one-character String.
 */
package com.calnenor.toolbox.tools.cat

private class CharGrouping(
    private val source: CharSequence
) : kotlin.collections.Grouping<Char, String> {

    override fun keyOf(element: Char) = element.toString()

    /**
     * The iterator yields single Chars, so a surrogate pair such as an emoji becomes two keys.
     */
    override fun sourceIterator() = source.iterator()
}
