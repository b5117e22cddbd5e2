/*
 * Renders one setting row saying tuning needs the microphone, otherwise only the reference tone
 * helps.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.calnenor.toolbox.design.SettingRow

/** 麦克风权限说明行。 */
@Composable
internal fun ColumnScope.MicPermissionRow() {
    SettingRow("需要麦克风", "调音靠听，不给权限就只能用参考音对耳")
}
