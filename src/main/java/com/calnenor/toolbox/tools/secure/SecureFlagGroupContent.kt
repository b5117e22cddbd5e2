/*
 * Renders two settings rows. The first hosts the screenshot-blocking switch. The second shows
 * whether the current window carries the secure flag and re-reads it when tapped. Both rows share
 * the winFlag state, which the switch handler and the tap handler write.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

/** 截屏禁用组内两行（禁止开关 + 状态读回） */
@Composable
internal fun ColumnScope.SecureFlagGroupContent(
    context: Context,
    on: MutableState<Boolean>,
    winFlag: MutableState<Boolean>,
) {
    SettingRow(
        title = "禁止截屏 / 录屏",
        subtitle = "WindowManager.LayoutParams.FLAG_SECURE，系统级生效，进程结束即失效",
        badge = "屏",
        badgeColor = AppleColors.red,
        trailing = { SecureFlagSwitchContent(context, on, winFlag) },
    )
    val winFlagVal = winFlag.value
    val winFlagColor = if (winFlagVal) AppleColors.green else AppleColors.orange
    // Remembered per context, so the click lambda keeps the same identity across recompositions.
    // Each tap refreshes winFlag from SecureTools2.windowHasSecureFlag.
    val onCheck = remember(context) { { winFlag.value = SecureTools2.windowHasSecureFlag(context) } }
    SettingRow(
        title = "当前窗口是否已生效",
        subtitle = "读 Activity.window.attributes.flags 的位，不照着开关猜",
        value = if (winFlagVal) "已带上" else "没有",
        badge = "检",
        badgeColor = winFlagColor,
        divider = false,
        onClick = onCheck,
    )
}
