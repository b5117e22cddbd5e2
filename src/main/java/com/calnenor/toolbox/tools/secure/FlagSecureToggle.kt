package com.calnenor.toolbox.tools.secure

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.App
import com.calnenor.toolbox.design.IosSwitch

// Switch that applies FLAG_SECURE to the current window and the global setting.
internal class FlagSecureToggle(
    private val context: Context,
    private val flagDelegate: MutableState<Boolean>
) : (RowScope, Composer, Int) -> Unit {
  /**
   * Updates the UI state, the app-wide App.flagSecure setting, then the current window, in that
   * order.
   */
  private fun onFlagChanged(context: Context, flagDelegate: MutableState<Boolean>, v: Boolean) {
      SecureTools2Lambda5.invokeLambda14(flagDelegate, v)
      App.flagSecure = v
      // When the context is not an Activity or has no window, only the state and the global
      // setting change.
      val a = context as? Activity ?: return
      val w = a.window ?: return
      // The flag is added or cleared on the window right away, so it applies without reopening the
      // screen.
      with(w) { if (v) addFlags(WindowManager.LayoutParams.FLAG_SECURE) else clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
  }

  @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
  override fun invoke(settingRow: RowScope, `$composer`: Composer, `$changed`: Int) {
    androidx.compose.runtime.sourceInformation(`$composer`,
        "C1080@50202L435,1080@50186L452:SecureTools2.kt#v807on")
    if (`$changed` and 0x11 != 0x10 || !`$composer`.skipping) {
      if (androidx.compose.runtime.isTraceInProgress()) {
        androidx.compose.runtime.traceEventStart(1681053721, `$changed`, -1,
            "com.calnenor.toolbox.tools.secure.ComposableSingletons${'$'}SecureTools2Kt.lambda-5.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SecureTools2.kt:1080)")
      }
      val flag = SecureTools2Lambda5.invokeLambda13(flagDelegate)
      `$composer`.startReplaceGroup(-155309477)
      androidx.compose.runtime.sourceInformation(`$composer`, "CC(remember):SecureTools2.kt#9igjgp")
      // The cached lambda captures the context, so a new context instance forces a new lambda
      // instead of reusing one bound to the old context.
      val invalid = `$composer`.changedInstance(context)
      var onChange = `$composer`.rememberedValue()
      if (invalid || onChange === Composer.Empty) {
        onChange = { v: Boolean -> onFlagChanged(context, flagDelegate, v) }
        `$composer`.updateRememberedValue(onChange)
      }
      `$composer`.endReplaceGroup()
      // The switch shows the stored flag value and sends each toggle to onFlagChanged.
      IosSwitch(flag, onChange as (Boolean) -> Unit, null, false,
          `$composer`, 0, 12)
      if (androidx.compose.runtime.isTraceInProgress()) {
        androidx.compose.runtime.traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
