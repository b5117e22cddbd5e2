/*
 * Rebuilds the temperature log from saved text and marks loading as done, whether or not anything
 * was saved.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.App

// Stored as "timestamp=temperature" entries joined by ';'
suspend fun loadTempLog(log: MutableState<List<Pair<Long, Double>>>, loaded: MutableState<Boolean>) {
    val saved = App.prefs.readString("temp.log")
    if (saved.isNotBlank()) {
        log.value = saved.split(";").mapNotNull {
            val p = it.split("=")
            // Bad timestamps become 0 and are kept; bad or zero temperatures are dropped.
            if (p.size == 2) (p[0].toLongOrNull() ?: 0L) to (p[1].toDoubleOrNull() ?: 0.0) else null
        }.filter { it.second > 0.0 }
    }
    loaded.value = true
}
