/*
 * Shows a switch bound to the FLAG_SECURE state. Flipping it updates the Compose state, then the
 * app-wide App.flagSecure, then the current window, but only if the context is an Activity.
 */
package com.calnenor.toolbox.tools.secure

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.App
import com.calnenor.toolbox.design.IosSwitch

// Switch that applies FLAG_SECURE to the current window and the global setting.
@Composable
internal fun RowScope.FlagSecureToggle(
    context: Context,
    flagDelegate: MutableState<Boolean>
) {
      val flag = AppLockStateAccess.isFlagSecure(flagDelegate)
      // Keyed on context, so a new Activity gets a fresh lambda; flagDelegate is not a key, so a
      // replaced state object keeps the old lambda.
      val onChange = remember(context) { { v: Boolean -> onFlagChanged(context, flagDelegate, v) } }
      IosSwitch(flag, onChange)
}

  private fun onFlagChanged(context: Context, flagDelegate: MutableState<Boolean>, v: Boolean) {
      AppLockStateAccess.setFlagSecure(flagDelegate, v)
      App.flagSecure = v
      // A non-Activity context still updates both settings but touches no window.
      val a = context as? Activity ?: return
      val w = a.window ?: return
      with(w) { if (v) addFlags(WindowManager.LayoutParams.FLAG_SECURE) else clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
  }
