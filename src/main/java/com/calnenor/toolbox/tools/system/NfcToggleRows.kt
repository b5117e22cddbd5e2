/*
 * Two NFC rows. The first shows whether NFC is on, in green or red, and opens the system NFC
 * settings. The second flips writeMode between read-only and write.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
internal fun ColumnScope.NfcToggleRows(
    ctx: Context,
    box: NfcBox,
    enabled: MutableState<Boolean>,
    writeMode: MutableState<Boolean>,
) {
    // If the settings screen cannot be opened, the error goes into box.text and box.seq is
    // incremented, so the polling loop sees a new sequence and shows that text.
    SettingRow("NFC 开关",
        "关着的话前台读模式也收不到标签",
        if (isNfcEnabled(enabled)) "已开启" else "未开启",
        tag = "卡",
        accent = if (isNfcEnabled(enabled)) AppleColors.Green else AppleColors.Red,
        onTap = {
            runCatching { ctx.startActivity(Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .onFailure { e -> box.text = "跳不过去：${e.message}"; box.seq++ }
        })
    // Each tap reads the current mode and stores its inverse.
    SettingRow("工作模式",
        "只读：贴上去只解析；写入：贴上去把下面那行文本覆盖进标签",
        if (isWriteMode(writeMode)) "写入" else "只读",
        onTap = { setWriteMode(writeMode, !isWriteMode(writeMode)) })
}
