/*
 * Renders one row that forces the global screen brightness to maximum when the app may write
 * system settings, and otherwise opens the permission screen. The caller owns two states: canWrite
 * picks the branch and is re-read from Settings.System.canWrite after every tap, falling back to
 * false if that check throws, and brightMsg receives the outcome text.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.tools.system.SystemTools2.setCanWrite

// 有权限就把系统亮度调到最大，没有就先跳到授权页；点完都重新检查一次权限
@Composable
internal fun ColumnScope.DeadPixelBrightnessRow(
    ctx: Context,
    canWrite: MutableState<Boolean>,
    brightMsg: MutableState<String>,
) {
    // The title follows canWrite, so it only changes after a tap stores a fresh permission result.
    SettingRow(
        if (canWriteOf(canWrite)) "亮度拉满（已授权）"
        else "亮度拉满（要先给「修改系统设置」）",
        "改的是系统全局亮度，测完记得调回来",
        value = "执行",
        tag = "亮", accent = AppleColors.Yellow,
        onTap = {
            if (canWriteOf(canWrite)) {
                // Both writes share one runCatching, so an exception from either reaches
                // onFailure; if only the second write throws, the mode stays manual.
                val r = runCatching {
                    // The mode is switched to manual before the level is written, so automatic
                    // brightness does not keep adjusting it.
                    Settings.System.putInt(
                        ctx.contentResolver, "screen_brightness_mode",
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                    )
                    Settings.System.putInt(
                        ctx.contentResolver, "screen_brightness", 255,
                    )
                }
                r.onSuccess { setBrightMsg(brightMsg, "系统亮度已设为最大（255）。") }
                r.onFailure { setBrightMsg(brightMsg, "写入失败：${it.message}") }
            } else {
                // A failure to open the screen is swallowed, and the message below is shown either
                // way.
                runCatching {
                    ctx.startActivity(
                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            .setData(Uri.parse("package:${ctx.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                setBrightMsg(
                    brightMsg,
                    "已跳到「修改系统设置」授权页，允许之后再回来点一次。",
                )
            }
            setCanWrite(
                canWrite,
                runCatching { Settings.System.canWrite(ctx) }.getOrDefault(false),
            )
        },
    )
}
