package com.calnenor.toolbox.tools.audio

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens

/** 合并音频 */
@Composable
private fun ColumnScope.GroupCardContent(
    pick: () -> Unit,
    uris: MutableState<List<Uri>>,
) {
    // An empty list shows the prompt instead of a count of zero.
    val text = if (uris.value.isEmpty()) "还没选文件" else "已选 ${uris.value.size} 段"
    SettingRow(
        text,
        "按选中的顺序拼接；一次最多 12 段，太长的会截到 5 分钟",
        icon = "串",
        iconColor = AppleColors.accent(Category.AUDIO, tokens().dark),
        onClick = remember(pick) { { pick() } },
    )
    // Number rows only when files are picked; the last row is flagged so the list closes cleanly.
    if (uris.value.isNotEmpty()) {
        // Rows follow list order, which is the join order, numbered from 1.
        uris.value.forEachIndexed { index, member ->
            // Show only the file name part of the last path segment, shortened for the row.
            val fileName = member.lastPathSegment?.substringAfterLast('/').orEmpty().take(22)
            SettingRow("${index + 1}", value = fileName, last = index == uris.value.size - 1)
        }
    }
}
