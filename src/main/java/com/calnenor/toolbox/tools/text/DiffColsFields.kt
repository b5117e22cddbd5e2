/*
 * Shows two multi-line text fields for the two sides of a diff, writing every edit straight back
 * into the caller's left and right states.
 */
package com.calnenor.toolbox.tools.text

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

@Composable
private fun ColumnScope.DiffColsFields(
    left: MutableState<String>,
    right: MutableState<String>,
) {
        // Each edit replaces the whole left string; the right field does the same.
        Field(
            label = "原文",
            value = left.value,
            onValueChange = { left.value = it },
            singleLine = false,
        )
        Field(
            label = "新文",
            value = right.value,
            onValueChange = { right.value = it },
            singleLine = false,
        )
}
