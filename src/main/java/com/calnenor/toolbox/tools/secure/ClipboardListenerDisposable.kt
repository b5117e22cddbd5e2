/*
 * Unregisters the primary-clip listener when the Compose effect is disposed; with a null manager,
 * disposal does nothing.
 */
package com.calnenor.toolbox.tools.secure

import android.content.ClipboardManager
import androidx.compose.runtime.DisposableEffectResult

class ClipboardListenerDisposable(
    private val cm: ClipboardManager?,
    private val listener: ClipboardManager.OnPrimaryClipChangedListener,
) : DisposableEffectResult {
    override fun dispose() {
        cm?.removePrimaryClipChangedListener(listener)
    }
}
