/*
 * Two rows drive the dead-pixel test through caller-owned state. The first only sets immersive to
 * true to enter the colour-block view. The second shows and flips auto.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.tools.system.SystemTools2.isAuto
import com.calnenor.toolbox.tools.system.SystemTools2.setAuto
import com.calnenor.toolbox.tools.system.SystemTools2.setImmersive

@Composable
internal fun ColumnScope.DeadPixelImmersiveRows(
    immersive: MutableState<Boolean>,
    auto: MutableState<Boolean>,
) {
    SettingRow(
        "进入色块检测",
        "大色块 + 移动 RGB 条纹；单指点击换色，双指点击退出",
        tag = "屏", accent = AppleColors.Teal,
        onTap = { setImmersive(immersive, true) },
    )
    // Each tap reads the current auto value and stores its inverse.
    SettingRow(
        "自动轮播",
        "每 2 秒换一档，方便扫一眼整块屏",
        value = if (isAuto(auto)) "开" else "关",
        onTap = { setAuto(auto, !isAuto(auto)) },
    )
}
