/*
 * Renders the saved clipboard entries as numbered tappable rows, or a placeholder while the list
 * is empty, choosing its text by whether loading has finished.
 */
package com.calnenor.toolbox.tools.text

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.ui.copyText

@Composable
internal fun ColumnScope.ClipboardHistoryList(
    items: MutableState<List<String>>,
    loaded: MutableState<Boolean>,
    context: Context,
    note: MutableState<String>,
) {
    if (TextTools2.clipboardItems(items).isEmpty()) {
        Text(
            if (TextTools2.isClipboardLoaded(loaded)) "\u8fd8\u6ca1\u6709\u8bb0\u5f55\u3002\u590d\u5236\u70b9\u4e1c\u897f\u5c31\u4f1a\u51fa\u73b0\u5728\u8fd9\u91cc\u3002" else "\u8bfb\u53d6\u4e2d\u2026",
            fontSize = 14.sp,
            color = tokens().secondaryLabel,
        )
    } else {
        TextTools2.clipboardItems(items).forEachIndexed { index, text ->
            val preview = text.replace("\n", " \u23ce ").take(46)
            // Uses the raw length, so the longer subtitle appears only when the entry itself
            // exceeds 46 characters.
            val sub = if (text.length > 46) "\u5171 ${text.length} \u5b57\uff0c\u70b9\u53f3\u4fa7\u53d6\u7528" else "${text.length} \u5b57"
            // Keyed on context, text and index, so the click action is rebuilt when a row's entry
            // or position changes.
            val onClick = remember(context, text, index) {
                {
                    copyText(context, text)
                    TextTools2.setClipboardNote(note, "\u5df2\u628a #${index + 1} \u590d\u5236\u56de\u53bb")
                }
            }
            // Numbering starts at 1, and every row but the last gets a chevron; with three
            // entries, #1 and #2 show one.
            SettingRow(preview, sub, "#${index + 1}", showChevron = index < TextTools2.clipboardItems(items).size - 1, onClick = onClick)
        }
    }
}
