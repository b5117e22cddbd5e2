/*
 * Renders the passcode and timeout inputs, reading and writing both through AppLockStateAccess on
 * the given state holders. The passcode hint turns into a status line once the page is ready and
 * LockGate is enabled.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.ui.Field

@Composable
internal fun ColumnScope.PassFieldsGroup(
    passDelegate: MutableState<String>,
    readyDelegate: MutableState<Boolean>,
    timeoutDelegate: MutableState<String>
) {
      val pass = AppLockStateAccess.getPass(passDelegate)
      // The setter lambda is created once and remembered, so Field sees the same instance on
      // every recomposition.
      val onPassChange = remember { { it: String -> AppLockStateAccess.setPass(passDelegate, it) } }
      // The hint needs both the ready flag and LockGate.enabled, and shows LockGate.timeoutSec,
      // the stored value, not the text typed below.
      Field("口令（再次设置会覆盖前一个）", pass,
          onPassChange,
          hint = if (AppLockStateAccess.isReady(readyDelegate)
              && SecureTools2.LockGate.enabled) "已开启：超过 ${SecureTools2.LockGate.timeoutSec} 秒要重新输" else
              "只存盐和派生摘要，口令不落盘")
      val timeout = AppLockStateAccess.getTimeout(timeoutDelegate)
      // Remembered without keys, so it keeps writing to the first timeoutDelegate it saw.
      val onTimeoutChange = remember { { it: String -> AppLockStateAccess.setTimeout(timeoutDelegate, it) } }
      Field("后台多久后要口令（5–3600 秒）",
          timeout,
          onTimeoutChange, numeric = true)
}
