/*
 * Provides the trailing switch that toggles screenshot blocking. Its remembered handler stores the
 * choice in on and App.flagSecure. It then adds or clears FLAG_SECURE only when the context is an
 * Activity and leaves any other window untouched.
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

/** 禁止截屏 / 录屏 — trailing 开关 */
@Composable
internal fun RowScope.SecureFlagSwitchContent(
    context: Context,
    on: MutableState<Boolean>,
    winFlag: MutableState<Boolean>,
) {
    val isChecked = on.value
    val handler = remember(context) {
        { value: Boolean ->
            on.value = value
            App.flagSecure = value
            (context as? Activity)?.window?.let { w ->
                if (value) w.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            // Read back after the flag change, so the status row reflects the window rather than
            // the switch.
            winFlag.value = SecureTools2.windowHasSecureFlag(context)
        }
    }
    IosSwitch(checked = isChecked, onCheckedChange = handler)
}
