/*
 * Shows the clipboard text through maskClip in one row; a non-null hint replaces the default
 * subtitle and turns the row red, otherwise it stays gray.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
fun ColumnScope.ClipboardPreviewRow(hint: String?, clip: MutableState<String>) {
    SettingRow(
        SecureTools2.maskClip(clip.value),
        hint ?: "没命中常见敏感特征",
        glyph = "贴",
        seg = false,
        tint = if (hint != null) AppleColors.red else AppleColors.gray,
    )
}
