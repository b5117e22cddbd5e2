/*
 * Draws one settings row about gallery access. The label and value text switch on the granted
 * state, and the subtitle switches on the OS level. Tapping the row starts the permission request
 * through the supplied launcher.
 */
package com.calnenor.toolbox.tools.play

import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens

/** 权限授权说明行。 */
internal class WallpaperPermissionRow(
    private val ask: ManagedActivityResultLauncher<String, Boolean>,
    private val perm: String,
    private val granted: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        val label = if (FunTools2.grantedValue(granted)) "读取本机相册" else "需要相册权限"
        // API level 33 is Android 13, where a media-specific image permission exists; older levels
        // describe the broader storage read permission instead.
        val sub = if (Build.VERSION.SDK_INT >= 33) {
            "Android 13+ 只申请读图片权限，不申请整卷存储"
        } else {
            "旧系统只能申请整卷读取权限"
        }
        SettingRow(
            label = label,
            sub = sub,
            value = if (FunTools2.grantedValue(granted)) "已允许" else "去授权",
            icon = "壁",
            tint = AppleColors.accent(Category.FUN, tokens().dark),
            onClick = { if (!FunTools2.grantedValue(granted)) ask.launch(perm) },
        )
    }
}
