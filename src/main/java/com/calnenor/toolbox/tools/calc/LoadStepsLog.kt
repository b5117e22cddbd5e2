/*
 * Parses the saved steps.log preference into log, then always marks loaded true, even when nothing
 * was saved.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.App

// Stored as "day=steps" pairs separated by ';'
internal suspend fun loadStepsLog(log: MutableState<List<Pair<String, Int>>>, loaded: MutableState<Boolean>) {
    App.prefs.readString("steps.log").let { saved ->
        if (saved.isNotBlank()) {
            log.value = saved.split(";").mapNotNull {
                val kv = it.split("=")
                // Pieces that don't split into exactly two parts are dropped, and a non-numeric
                // count becomes 0.
                if (kv.size == 2) kv[0] to (kv[1].toIntOrNull() ?: 0) else null
            }
        }
    }
    loaded.value = true
}
