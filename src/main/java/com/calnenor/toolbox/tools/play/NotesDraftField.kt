/*
 * Multi-line text field bound to the draft state, with every edit written straight back to
 * draft.value.
 */
package com.calnenor.toolbox.tools.play

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

// 记事的输入框。
@Composable
internal fun ColumnScope.NotesDraftField(draft: MutableState<String>) {
    val d = draft.value
    Field("记一条", d,
        { draft.value = it },
        singleLine = false,
        hint = "一行一条，最多留 50 条")
}
