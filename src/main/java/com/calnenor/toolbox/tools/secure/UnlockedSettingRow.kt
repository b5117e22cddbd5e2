/*
 * Shows the unlocked status row with a count of readable notes and a lock button that shares the
 * caller's state.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
internal fun ColumnScope.UnlockedSettingRow(notes: MutableState<List<SecureTools2.Note>>, failed: MutableState<Int>, unlocked: MutableState<Boolean>, editing: MutableState<SecureTools2.Note?>, pass: MutableState<String>) {
    val sub = notes.value.size.toString() + " 条可读" + if (failed.value > 0) "　另有 ${failed.value} 个文件口令不对" else ""
    SettingRow("已解锁", sub, null, "解", AppleColors.green, false, {
        LockButton(unlocked, editing, notes, pass)
    })
}
