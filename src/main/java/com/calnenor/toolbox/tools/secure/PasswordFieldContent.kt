/*
 * Shows the file-picking row and the passphrase field. The row shows the picked file's name, MIME
 * type and size, or a prompt when nothing is picked, and tapping it calls pick. The field writes
 * each edit straight into the shared pass state.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Field

class PasswordFieldContent(
    private val pick: () -> Unit,
    private val picked: MutableState<MediaInfo?>,
    private val pass: MutableState<String>,
) {
    @Composable
    fun ColumnScope.invoke() {
        // The value is read once into a local, so the null checks below apply to a single
        // snapshot.
        val pickedValue = picked.value
        SettingRow(
            pickedValue?.displayName ?: "还没选文件",
            pickedValue?.let { "${it.mime} · ${TimeFormat.bytes(it.sizeBytes)}" }
                ?: "挑一个文件（照片、文档、压缩包都行）",
            glyph = "件", iconTint = AppleColors.accent(Category.SECURE, tokens().dark),
            onClick = pick,
        )
        Field("口令", pass.value, { pass.value = it },
            hint = "口令不落盘；忘了就等于文件没了，没有任何找回通道")
    }
}
