/*
 * Samples the system clipboard every 700 ms while polling is on, puts new text at the front of the
 * history, and saves it in the joined format the loader splits.
 */
package com.calnenor.toolbox.tools.text

import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.App
import kotlinx.coroutines.delay

internal suspend fun pollClipboard(polling: MutableState<Boolean>, clipboard: ClipboardManager, items: MutableState<List<String>>) {
    if (!TextTools2.isClipboardPolling(polling)) return
    while (TextTools2.isClipboardPolling(polling)) {
        // A failed read counts as no text for this pass.
        val now = runCatching { clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() }.getOrNull()
        // Text that already heads the list is skipped.
        if (!now.isNullOrBlank() && TextTools2.clipboardItems(items).firstOrNull() != now) {
            // A repeated entry moves to the front instead of duplicating, and the list keeps at
            // most 20.
            val next = (listOf(now) + TextTools2.clipboardItems(items).filter { it != now }).take(20)
            TextTools2.setClipboardItems(items, next)
            App.prefs.putString("clipboard.history", TextTools2.clipboardItems(items).joinToString("\u0002"))
        }
        delay(700)
    }
}
