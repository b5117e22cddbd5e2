package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

/**
 * Composable body of the passcode card: a passcode field and a timeout field, each writing back
 * into its own MutableState.
 */
internal class PassFieldsGroup(
    private val passDelegate: MutableState<String>,
    private val readyDelegate: MutableState<Boolean>,
    private val timeoutDelegate: MutableState<String>
) : (ColumnScope, Composer, Int) -> Unit {
  @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
  override fun invoke(groupCard: ColumnScope, `$composer`: Composer, `$changed`: Int) {
    androidx.compose.runtime.sourceInformation(`$composer`,
        "C1058@49151L13,1057@49100L202,1061@49356L16,1061@49319L70:SecureTools2.kt#v807on")
    // Skips recomposition only when the low bits of $changed mark the call unchanged and the
    // composer allows skipping; otherwise both fields are redrawn.
    if (`$changed` and 0x11 != 0x10 || !`$composer`.skipping) {
      if (androidx.compose.runtime.isTraceInProgress()) {
        androidx.compose.runtime.traceEventStart(97662731, `$changed`, -1,
            "com.calnenor.toolbox.tools.secure.ComposableSingletons${'$'}SecureTools2Kt.lambda-5.<anonymous>.<anonymous>.<anonymous> (SecureTools2.kt:1057)")
      }
      val pass = SecureTools2Lambda5.invokeLambda4(passDelegate)
      `$composer`.startReplaceGroup(-16287530)
      androidx.compose.runtime.sourceInformation(`$composer`, "CC(remember):SecureTools2.kt#9igjgp")
      var onPassChange = `$composer`.rememberedValue()
      // The setter lambda is created once and cached in the composer slot, so Field sees the same
      // instance on every recomposition.
      if (onPassChange === Composer.Empty) {
        onPassChange = { it: String -> SecureTools2Lambda5.invokeLambda5(passDelegate, it) }
        `$composer`.updateRememberedValue(onPassChange)
      }
      `$composer`.endReplaceGroup()
      // The hint switches to the live timeout only when the page is ready and LockGate is enabled;
      // otherwise it says only the salt and derived digest are stored.
      Field("口令（再次设置会覆盖前一个）", pass,
          onPassChange as (String) -> Unit, null, false, false,
          if (SecureTools2Lambda5.invokeLambda1(readyDelegate)
              && SecureTools2.LockGate.enabled) "已开启：超过 ${SecureTools2.LockGate.timeoutSec} 秒要重新输" else
              "只存盐和派生摘要，口令不落盘", `$composer`, 390, 56)
      val timeout = SecureTools2Lambda5.invokeLambda7(timeoutDelegate)
      `$composer`.startReplaceGroup(-16280967)
      androidx.compose.runtime.sourceInformation(`$composer`, "CC(remember):SecureTools2.kt#9igjgp")
      var onTimeoutChange = `$composer`.rememberedValue()
      if (onTimeoutChange === Composer.Empty) {
        onTimeoutChange = { it: String -> SecureTools2Lambda5.invokeLambda8(timeoutDelegate, it) }
        `$composer`.updateRememberedValue(onTimeoutChange)
      }
      `$composer`.endReplaceGroup()
      // The range in the label is text only; nothing here limits the typed value.
      Field("后台多久后要口令（5–3600 秒）",
          timeout,
          onTimeoutChange as (String) -> Unit, null, true, false, null,
          `$composer`, 24966, 104)
      if (androidx.compose.runtime.isTraceInProgress()) {
        androidx.compose.runtime.traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
