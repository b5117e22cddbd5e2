/*
 * Shows one row that, when tapped, asks the user for the notification permission. The click lambda
 * is remembered per activity, and the request result goes back to that activity under request code
 * 62.
 */
package com.calnenor.toolbox.tools.system

import android.app.Activity
import android.os.Build

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
fun ColumnScope.NotificationPermissionContent(activity: Activity?) {
    val requestNa = remember(activity) {
        {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older systems, or
            // with no activity, the tap does nothing.
            if (Build.VERSION.SDK_INT >= 33 && activity != null) {
                activity.requestPermissions(
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 62
                )
            }
        }
    }
    SettingRow(
        title = "允许发通知",
        subtitle = "不开的话到点只有震动和提示音，通知栏里不会留一条",
        trailing = "允许",
        mark = "通",
        markColor = AppleColors.orange,
        onClick = requestNa
    )
}
