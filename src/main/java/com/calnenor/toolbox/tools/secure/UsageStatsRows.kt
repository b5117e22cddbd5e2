/*
 * Shows a usage-access row followed by one row per recents entry; only granted is written here,
 * when the first row is tapped.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

/**
 * 显示本 App 能否读使用情况统计，以及最近用过的应用。
 * 点授权行会重新检测授权状态；这只是统计，拦不住点击。
 */
@Composable
fun ColumnScope.UsageStatsRows(
    context: Context,
    granted: MutableState<Boolean>,
    recents: MutableState<List<Pair<String, String>>>,
) {
    val statsSub = if (granted.value)
        "能读最近用过的应用（只是统计，拦不住点击）"
    else
        "未授予时下面只能跳去系统设置页"
    // Status text, color and seg all follow granted, so the row changes as soon as a tap writes a
    // new value.
    SettingRow(
        "本 App 能否读使用情况统计",
        statsSub,
        if (granted.value) "已授予" else "未授予",
        "权",
        if (granted.value) AppleColors.green else AppleColors.orange,
        seg = granted.value,
        onClick = {
            granted.value = SecureTools2.usageAccessGranted(context)
        },
    )
    // Each pair is destructured as label then ago; an empty list adds no rows.
    recents.value.forEachIndexed { i, (label, ago) ->
        SettingRow(label, ago, glyph = "应", tint = AppleColors.gray, seg = i > 0)
    }
}
