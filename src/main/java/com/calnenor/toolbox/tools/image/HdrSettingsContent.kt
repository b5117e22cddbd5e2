/*
 * Lets the user pick several images and choose how they are blended ("平均" average or "最亮"
 * brightest). All state belongs to the creator of this class: the pick callback, the list of
 * picked URIs and the selected mode label. The row titles read that state, and the segmented
 * control writes it. Content extends ColumnScope, so it must be called inside a Column.
 */
package com.calnenor.toolbox.tools.image

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens

/** 选图 + 混合方式设置组。 */
internal class HdrSettingsContent(
    private val pick: () -> Unit,
    private val uris: MutableState<List<Uri>>,
    private val mode: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // 选图 + 混合方式
        val topSub = if (uris.value.isEmpty()) "还没选图" else "已选 ${uris.value.size} 张"
        // The title shows the picked count and falls back to a prompt when the list is empty.
        SettingRow(title = topSub, subtitle = "必须同机位，否则对不齐只会糊", badge = "合",
            tint = AppleColors.accent(Category.IMAGE, tokens().dark),
            onClick = { pick() })
        // The value shown is the raw mode string, so this row always mirrors the label the
        // segmented control last wrote.
        SettingRow(title = "混合方式", subtitle = "平均压随机噪点，最亮保高光", value = mode.value)
        // If mode holds neither label, indexOf gives -1 and no segment appears selected.
        SegmentedControl(listOf("平均", "最亮"), listOf("平均", "最亮").indexOf(mode.value),
            { i -> mode.value = listOf("平均", "最亮")[i] },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp))
    }
}
