/*
 * Renders three NFC status rows in a Compose column from a nullable adapter; null means no
 * hardware, and both later rows then fall to their not-enabled values.
 */
package com.calnenor.toolbox.tools.system

import android.nfc.NfcAdapter
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.SettingRow

internal class NfcStatusGroupContent(private val adapter: NfcAdapter?) {
    @Composable operator fun ColumnScope.invoke() {
            SystemTools.r("NFC 硬件", if (adapter == null) "没有" else "有")
            SystemTools.r("开关", if (adapter?.isEnabled == true) "已开启" else "未开启")
            // Closing row, so its divider is hidden.
            SettingRow("前台分发", value = if (adapter?.isEnabled == true) "可注册" else "—", showDivider = false)
    }
}
