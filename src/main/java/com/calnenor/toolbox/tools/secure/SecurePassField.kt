/*
 * Shows a labelled text field bound to password state that the caller owns.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.ui.Field

/** 口令输入框 */
@Composable
internal fun ColumnScope.SecurePassField(pass: MutableState<String>) {
    // Each edit writes the new text back into pass, so the caller sees the current entry.
    Field("口令", pass.value, { pass.value = it },
        hint = "口令只在本次停留期间用于加解密，不写进任何文件")
}
