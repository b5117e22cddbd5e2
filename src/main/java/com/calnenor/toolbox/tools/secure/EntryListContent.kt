/*
 * Shows the filtered vault entries as tappable rows, with a single placeholder row when nothing
 * matches. Tapping a row puts that entry and its index into the shared detail states.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
private fun ColumnScope.EntryListContent(
    shown: List<Pair<Int, SecureTools2.PwEntry>>,
    detail: MutableState<SecureTools2.PwEntry?>,
    detailIdx: MutableState<Int>
) {
    if (shown.isEmpty()) SettingRow("没有匹配的记录", glyph = "空", tint = AppleColors.Gray, divider = false)
    // idx is the entry's position in the full list and is what the detail state receives, while i
    // counts only the shown rows and hides the divider on the first one.
    shown.forEachIndexed { i, (idx, e) ->
        val (b, g) = SecureTools2.strengthOf(e.pass)
        val title = e.site.ifBlank { e.user.ifBlank { "（未命名）" } }
        val line = e.user.ifBlank { "没有用户名" }
        val sub = "$g $b"
        SettingRow(
            title,
            line,
            sub,
            glyph = "钥",
            tint = AppleColors.Brown,
            divider = i > 0,
            onClick = { detail.value = e; detailIdx.value = idx }
        )
    }
}
