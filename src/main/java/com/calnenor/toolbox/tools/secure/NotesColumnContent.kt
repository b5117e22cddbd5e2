/*
 * Renders the notes list inside a column: a placeholder row when the list is empty, otherwise one
 * tappable row per note. Tapping a row copies that note into the shared editing, title and body
 * states, which seeds the edit fields.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.TimeFormat

internal class NotesColumnContent(
    private val notes: MutableState<List<SecureTools2.Note>>,
    private val editing: MutableState<SecureTools2.Note?>,
    private val eTitle: MutableState<String>,
    private val eBody: MutableState<String>,
) {
    @Composable
    fun ColumnScope.invoke() {
        // Only an empty list shows the placeholder, which has no divider; the loop below then
        // draws nothing.
        if (notes.value.isEmpty()) {
            SettingRow("库里还没有可读的笔记", glyph = "空", iconTint = AppleColors.gray, divider = false)
        }
        // Index 0 skips the divider, so only later rows get one. A blank title shows a fallback
        // label, and the subtitle joins the file's stamp, name and byte size.
        notes.value.forEachIndexed { i, n ->
            SettingRow(
                (n.title.ifBlank { "（无标题）" }),
                "${SecureTools2.Store.stamp(n.file)} · ${n.file.name} · ${TimeFormat.bytes(n.file.length())}",
                chevron = "›", glyph = "笔",
                iconTint = AppleColors.accent(Category.SECURE, tokens().dark),
                divider = i > 0,
                onClick = { editing.value = n; eTitle.value = n.title; eBody.value = n.body },
            )
        }
    }
}
