/*
 * Composes a privacy summary inside a settings column. It lists which of five sensitive
 * permissions are granted, a fixed list of network tools, a note on local processing, a backup
 * badge and whether screenshots are blocked. Only the granted list, the backup badge and the
 * screenshot row are computed at run time. The other rows are constant text.
 */
package com.calnenor.toolbox.tools.secure

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import com.calnenor.toolbox.App
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
internal fun ColumnScope.PermissionRows(context: Context) {
    val pm = context.packageManager
    // Each pair is a display label and the permission it checks. Only the label appears in the
    // granted row.
    val perms = listOf(
        "读取视频" to Manifest.permission.READ_MEDIA_VIDEO,
        "读取音频" to Manifest.permission.READ_MEDIA_AUDIO,
        "通知" to Manifest.permission.POST_NOTIFICATIONS,
        "录音" to Manifest.permission.RECORD_AUDIO,
        "安装应用" to Manifest.permission.REQUEST_INSTALL_PACKAGES,
    )
    // A permission that throws during the check counts as not granted, so one bad entry cannot
    // break the list.
    val granted = perms.filter {
        runCatching { ContextCompat.checkSelfPermission(context, it.second) == PackageManager.PERMISSION_GRANTED }
            .getOrDefault(false)
    }
    // Labels are joined with the Chinese enumeration comma in the order of perms. For example,
    // granting video and notifications gives 读取视频、通知.
    SettingRow(
        "已授予的敏感权限",
        if (granted.isEmpty()) "无" else granted.joinToString("、") { it.first },
        emoji = "权", color = AppleColors.green,
    )
    // The 13 项 value is a fixed string and is not counted from the tools listed beside it.
    SettingRow(
        "会联网的工具",
        "IP、天气、汇率、翻译、节假日、二维码、航班、AI 问答、DNS、HTTP、端口、TLS、网速",
        value = "13 项", emoji = "网", color = AppleColors.blue,
    )
    SettingRow("音视频处理", "全部在设备本机完成", "不上传", "本", color = AppleColors.green)
    // The badge is "见 dataExtractionRules" whenever getPackageInfo succeeds and "未知" if it throws;
    // the returned info itself is discarded.
    val backup = runCatching {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        "见 dataExtractionRules"
    }.getOrDefault("未知")
    SettingRow(
        "可被云备份",
        "allowBackup 开启时，偏好设置会随系统备份走",
        value = backup, emoji = "备", color = AppleColors.orange,
    )
    // Reads App.flagSecure directly, so it reflects the flag as of this composition.
    SettingRow(
        "当前是否禁止截屏",
        null,
        if (App.flagSecure) "已禁止" else "允许",
        "屏",
        if (App.flagSecure) AppleColors.green else AppleColors.gray,
        false,
    )
}
