/*
 * Previews shared text as a settings row, with its character count as subtitle and no chevron.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
internal fun CopyTextPreview(text: MutableState<String>) {
    // Blank input shows a placeholder, and a 300-character text shows only its first 120.
    val raw = text.value.ifBlank { "（空）" }.take(120)
    val subtitle = if (text.value.length > 120) "共 ${text.value.length} 字符" else "共 ${text.value.length} 字符"
    SettingRow(raw, subtitle, trailingText = "贴", valueColor = AppleColors.indigo, showChevron = false)
}
