/*
 * Writes the log as text that loadTempLog parses back, for example 12=37.5;15=36.8.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.App

suspend fun saveTempLog(log: MutableState<List<Pair<Long, Double>>>) {
    val s = log.value.joinToString(";") { "${it.first}=${it.second}" }
    App.prefs.putString("temp.log", s)
}
