/*
 * Formats the holiday record for the date held in a Compose state as four text lines, labels
 * separated by ideographic spaces.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.net.Sources

suspend fun holidayText(date: MutableState<String>): String {
    val h = Sources.holiday(date.value)
    return buildString {
        append(h.date + "　" + h.name).appendLine()
        append("类型　" + h.kind).appendLine()
        append("倍数　" + h.wage).appendLine()
        // Unlike the earlier lines, this last one has no trailing newline.
        append(if (h.isOff) "放假　是" else "放假　否")
    }
}
