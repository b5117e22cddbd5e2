/*
 * Serves as a DisposableEffect cleanup: when the composition leaves, it turns reader mode off on
 * the adapter, but only while nfcListening is still true and an activity exists.
 */
package com.calnenor.toolbox.tools.system

import android.app.Activity
import android.nfc.NfcAdapter
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** nfcListening 为 true 时离开组合需摘掉 ReaderMode */
class NfcListeningDisposable(
    private val activity: Activity?,
    private val disposableScope: DisposableEffectScope,
    private val nfcListening: MutableState<Boolean>,
    private val nfcAdapter: NfcAdapter?,
) : DisposableEffectResult {

    override fun dispose() {
        val a = activity
        if (nfcListening.value && a != null) {
            disposableScope.run {
                // A null adapter skips the call, and any exception from disableReaderMode is
                // swallowed so dispose never throws.
                runCatching { nfcAdapter?.disableReaderMode(a) }
            }
        }
    }
}
