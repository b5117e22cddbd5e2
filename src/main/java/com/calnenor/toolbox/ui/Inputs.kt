/*
 * Looks up form values by label, and a missing label reads as an empty string. text trims the
 * value, num and int parse it loosely, and indexOf finds its position in an option list.
 */
package com.calnenor.toolbox.ui

class Inputs(private val map: Map<String, String>) {
    operator fun get(label: String): String {
        return map[label] ?: ""
    }

    fun text(label: String): String {
        return get(label).trim()
    }

    fun raw(label: String): String {
        return get(label)
    }

    fun num(label: String, d: Double = 0.0): Double {
        // Drops every character except digits, '.' and '-', so "12 px" gives 12.0. Anything that
        // still fails to parse returns d.
        return get(label).filter { it.isDigit() || it == '.' || it == '-' }.toDoubleOrNull() ?: d
    }

    fun int(label: String, d: Int = 0): Int {
        // The conversion truncates, so "3.9" gives 3.
        return num(label, d.toDouble()).toInt()
    }

    fun indexOf(label: String, options: List<String>): Int {
        // A value not in options maps to index 0.
        return options.indexOf(get(label)).coerceAtLeast(0)
    }
}
