/*
 * Makes sure the lock-gate settings are loaded, then derives whether the screen should appear
 * locked and what timeout text to show; ready is set last, so the screen can wait for both values.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the lock-gate state on the IO dispatcher, then publishes it to the UI state. */
internal class SecureTools2LockState(
    private val context: Context,
    private val lockedNow: MutableState<Boolean>,
    private val timeout: MutableState<String>,
    private val ready: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            // Loads only on the first call, and later calls reuse the gate's in-memory values.
            if (!SecureTools2.LockGate.loaded) {
                SecureTools2.LockGate.load(context)
            }
        }
        lockedNow.value = SecureTools2.LockGate.enabled && !SecureTools2.LockGate.unlocked
        timeout.value = SecureTools2.LockGate.timeoutSec.toString()
        ready.value = true
    }
}
