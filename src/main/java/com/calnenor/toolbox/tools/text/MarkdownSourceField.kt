/*
 * One multi-line field bound to the caller's src state, replacing its value on every edit.
 */
package com.calnenor.toolbox.tools.text

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

@Composable
private fun ColumnScope.MarkdownSourceField(
    src: MutableState<String>,
) {
            Field("Markdown 原文", src.value, { src.value = it }, singleLine = false)

}
