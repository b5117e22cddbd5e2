/*
 * Deletes the persisted clipboard history that the poller writes and the loader reads.
 */
package com.calnenor.toolbox.tools.text

import com.calnenor.toolbox.App

internal suspend fun clearClipboardHistory() {
    App.prefs.removeString("clipboard.history")
}
