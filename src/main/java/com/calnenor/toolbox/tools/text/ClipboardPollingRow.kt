/*
 * Shows the background-recording setting as a row whose value text follows the polling flag, then
 * a switch bound to that flag.
 */
package com.calnenor.toolbox.tools.text

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.IosSwitch
import com.calnenor.toolbox.design.SettingRow

@Composable
internal fun ColumnScope.ClipboardPollingRow(polling: MutableState<Boolean>) {
    SettingRow("\u540e\u53f0\u8bb0\u5f55", "\u6bcf 0.7 \u79d2\u8f6e\u8be2\u4e00\u6b21\u7cfb\u7edf\u526a\u8d34\u677f\uff0c\u53ea\u5728\u79bb\u5f00\u8fd9\u4e00\u9875\u524d\u8bb0\uff0c\u4e0d\u8054\u7f51\u3001\u4e0d\u4e0a\u4f20", if (TextTools2.isClipboardPolling(polling)) "\u5f00\u7740" else "\u5df2\u6682\u505c", showChevron = false)
    val enabled = TextTools2.isClipboardPolling(polling)
    // The switch writes the flag that pollClipboard checks on every pass, so turning it off ends
    // polling after the current delay.
    IosSwitch(enabled) { TextTools2.setClipboardPolling(polling, it) }
}
