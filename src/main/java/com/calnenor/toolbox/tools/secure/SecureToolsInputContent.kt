/*
 * Renders a multi-line text field whose edits write straight back into the caller's shared
 * MutableState.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

@Composable
internal fun CopyInputField(input: MutableState<String>) {
    Field("要复制的内容", input.value, onValueChange = { input.value = it }, singleLine = false)
}
