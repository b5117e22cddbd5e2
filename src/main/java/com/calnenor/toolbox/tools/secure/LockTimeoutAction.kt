package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stores the passcode and timeout, unlocks the page and returns the status line. */
internal class LockTimeoutAction(
    private val timeoutDelegate: MutableState<String>,
    private val passDelegate: MutableState<String>,
    private val context: Context,
    private val lockedNowDelegate: MutableState<Boolean>,
    private val readyDelegate: MutableState<Boolean>
) {
  /**
   * Runs on the caller's coroutine; only setup and store move to the IO dispatcher.
   */
  suspend operator fun invoke(): String {
    // Only the digits count; anything unparsable falls back to 60 seconds.
    val secs = AppLockStateAccess.getTimeout(timeoutDelegate).filter { it.isDigit() }.toIntOrNull() ?: 60
    val chosen = AppLockStateAccess.getPass(passDelegate)
    // Setup must finish before store so the new passcode and timeout are the ones written.
    withContext(Dispatchers.IO) {
      SecureTools2.LockGate.setup(chosen, secs)
      SecureTools2.LockGate.store(context)
    }
    // Clears the locked flag and sets ready only after the write returns; a throw from store
    // leaves both unchanged.
    AppLockStateAccess.setLockedNow(lockedNowDelegate, false)
    AppLockStateAccess.setReady(readyDelegate, true)
    return "已开启：离开本 App 超过 " + SecureTools2.LockGate.timeoutSec +
        " 秒，回到这一页要重新输口令。"
  }
}
