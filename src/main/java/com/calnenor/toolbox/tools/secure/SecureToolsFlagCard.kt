/*
 * Renders a settings row whose switch turns screen-capture blocking on or off: each toggle writes
 * the caller's state, stores the value in App.flagSecure and adds or clears FLAG_SECURE on the
 * hosting Activity's window.
 */
package com.calnenor.toolbox.tools.secure

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.App
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.IosSwitch
import com.calnenor.toolbox.design.SettingRow

/**
 * The caller owns on; the switch shows its value and writes each toggle back to it.
 */
@Composable
fun ColumnScope.SecureToolsFlagCard(context: Context, on: MutableState<Boolean>) {
    // If the context is not an Activity, only the state and App.flagSecure are updated; no
    // window is changed here.
    SettingRow(
        title = "禁止截屏 / 录屏",
        subtitle = "给窗口加 FLAG_SECURE，系统级生效",
        iconText = "屏",
        iconColor = AppleColors.red,
        showChevron = false,
        trailing = {
            IosSwitch(
                checked = on.value,
                onChange = { v ->
                    on.value = v
                    App.flagSecure = v
                    (context as? Activity)?.window?.let {
                        // The switch value decides the branch: true sets FLAG_SECURE on this
                        // window, false removes it.
                        if (v) {
                            it.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        } else {
                            it.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                    }
                },
            )
        },
    )
}
