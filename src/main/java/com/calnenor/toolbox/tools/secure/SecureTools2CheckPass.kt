/*
 * Checks the entered passphrase on the IO dispatcher and, if it passes, unlocks the session gate,
 * hides the lock screen and returns a status message.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SecureTools2CheckPass(
    private val pass: MutableState<String>,
    private val lockedNow: MutableState<Boolean>,
) {
    suspend operator fun invoke(): String {
        val ok = withContext(Dispatchers.IO) { SecureTools2.LockGate.check(pass.value) }
        return if (ok) {
            SecureTools2.LockGate.unlocked = true
            lockedNow.value = false
            // The typed passphrase is cleared only on success.
            pass.value = ""
            "已解锁。这只放开本 App 的会话门槛，不会放开别的 App。"
        } else {
            "口令不对。"
        }
    }
}
