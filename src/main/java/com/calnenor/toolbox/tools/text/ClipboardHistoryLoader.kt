/*
 * Reads the stored history once and splits it into entries, then marks loading done, so the list
 * can tell loading apart from empty.
 */
package com.calnenor.toolbox.tools.text

import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.App

internal suspend fun loadClipboardHistory(items: MutableState<List<String>>, loaded: MutableState<Boolean>) {
    val saved = App.prefs.readString("clipboard.history")
    // Entries are stored joined by the \u0002 control character
    val list = if (saved.isEmpty()) emptyList() else saved.split("\u0002").filter { it.isNotEmpty() }
    TextTools2.setClipboardItems(items, list)
    TextTools2.setClipboardLoaded(loaded, true)
}
