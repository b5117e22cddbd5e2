/*
 * Writes log to steps.log as day=steps pairs joined by ';', the format loadStepsLog parses back.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.App

internal suspend fun saveStepsLog(log: MutableState<List<Pair<String, Int>>>) {
    App.prefs.putString("steps.log", log.value.joinToString(";") { "${it.first}=${it.second}" })
}
