/*
 * Shows one tappable row that opens the system screen for granting exact alarms, through
 * SystemTools2.openExactAlarmSettings; the click lambda is remembered per context so each
 * recomposition reuses the same instance.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
fun ColumnScope.ExactAlarmContent(context: Context) {
    val openAlarmSettings = remember(context) { { SystemTools2.openExactAlarmSettings(context) } }
    SettingRow(
        title = "去开精确闹钟",
        subtitle = "安卓 12 起这一项要用户点头，开了才是准点响",
        trailing = "打开设置",
        mark = "准",
        markColor = AppleColors.red,
        onClick = openAlarmSettings
    )
}
