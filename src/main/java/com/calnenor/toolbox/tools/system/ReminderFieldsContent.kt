/*
 * Shows the reminder title and delay inputs, each reading from and writing back to a MutableState
 * owned by the caller.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

class ReminderFieldsContent(
    private val titleState: MutableState<String>,
    private val afterMinState: MutableState<String>,
) {
    @Composable
    fun ColumnScope.invoke() {
        Field("提醒标题", titleState.value, { titleState.value = it })
        // The value stays a raw string here; the 1–1440 range appears only as a hint and is not
        // checked in this code.
        Field("多少分钟后", afterMinState.value, { afterMinState.value = it }, numeric = true, hint = "整数分钟，1–1440")
    }
}
