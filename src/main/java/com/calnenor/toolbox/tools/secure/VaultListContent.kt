/*
 * Renders the vault's encrypted files as rows in a column, sharing the file list and the current
 * selection with the rest of the screen through Compose state. Each row shows the name without its
 * .njlock suffix, plus a stamp and size. The selected row turns green and is marked.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.tools.secure.SecureTools2.Store
import java.io.File

class VaultListContent(
    private val items: MutableState<List<File>>,
    private val sel: MutableState<File?>,
) {

    @Composable
    fun ColumnScope.Content() {
        // The empty placeholder row has no divider below it. The loop below then draws nothing.
        if (items.value.isEmpty()) {
            SettingRow(
                title = "空的",
                subtitle = "上面加密一个文件就会出现在这里",
                icon = "库",
                tint = AppleColors.Gray,
                divider = false
            )
        }
        // Only the last row has no divider; with 3 files, rows 0 and 1 get one.
        items.value.forEachIndexed { i, f ->
            val on = sel.value == f
            SettingRow(
                title = f.name.removeSuffix(".njlock"),
                subtitle = Store.stamp(f) + " · " + TimeFormat.bytes(f.length()),
                chevron = if (on) "已选" else "›",
                icon = "锁",
                tint = if (on) AppleColors.Green else AppleColors.Brown,
                divider = i < items.value.lastIndex,
                // toggles the selection based on the state at click time
                onClick = remember(f) { { sel.value = if (sel.value == f) null else f } },
            )
        }
    }
}
