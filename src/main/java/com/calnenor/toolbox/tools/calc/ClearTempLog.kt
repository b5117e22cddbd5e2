/*
 * Deletes the saved log text; any in-memory log list is left unchanged.
 */
package com.calnenor.toolbox.tools.calc

import com.calnenor.toolbox.App

suspend fun clearTempLog() {
    App.prefs.removeString("temp.log")
}
