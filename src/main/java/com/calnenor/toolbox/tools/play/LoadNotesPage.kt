package com.calnenor.toolbox.tools.play

import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 读出全部记事，按分隔符 \u0001 拆条，过滤空白条。
internal suspend fun loadNotesPage(lines: MutableState<List<String>>, ready: MutableState<Boolean>) {
    val raw = App.prefs.readString("notes", "")
    // An empty stored value splits into one empty piece that the filter removes, so no notes gives
    // an empty list.
    val parts = raw.split('\u0001').filter { it.isNotBlank() }
    lines.value = parts
    // Set last, after the list is in place.
    ready.value = true
}

// 换上新的记事列表，并以 \u0001 连接后存回（不等写完）。
internal fun storeNotes(scope: CoroutineScope, lines: MutableState<List<String>>, list: List<String>) {
    lines.value = list
    // The write is launched, not awaited, so the state is already updated before the save
    // finishes.
    scope.launch { App.prefs.putString("notes", list.joinToString("\u0001")) }
}
