/*
 * Shows each note as a tappable row labelled with its 1-based position. Tapping a row removes that
 * note by index and saves the remaining list through storeNotes.
 */
package com.calnenor.toolbox.tools.play

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.design.SettingRow
import kotlinx.coroutines.CoroutineScope

// 记事列表，点一条即按下标把它删掉并存回。
@Composable
internal fun ColumnScope.NotesItems(lines: MutableState<List<String>>, tokens: CalnenorTokens, scope: CoroutineScope) {
    for ((i, s) in lines.value.withIndex()) {
        // A divider is drawn under every row except the last. The click filters by index i, not by
        // text, so with duplicate notes only the tapped one is removed.
        SettingRow(s, "第 ${i + 1} 条", trailing = "笔",
            valueColor = AppleColors.accent(Category.FUN, tokens.dark),
            divider = i != lines.value.lastIndex,
            onClick = {
                val rest = lines.value.filterIndexed { k, _ -> k != i }
                storeNotes(scope, lines, rest)
            })
    }
}
