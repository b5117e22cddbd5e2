/*
 * Shows a single-line title field and a multi-line body field, each writing every edit straight
 * back into the caller's shared state.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

@Composable
internal fun ColumnScope.EditFields(eTitle: MutableState<String>, eBody: MutableState<String>) {
    Field("标题", eTitle.value, { eTitle.value = it })
    Field("正文", eBody.value, { eBody.value = it }, singleLine = false)
}
