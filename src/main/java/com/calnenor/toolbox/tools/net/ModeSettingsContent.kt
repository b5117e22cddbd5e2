/*
 * Shows a three-way segmented control bound to the caller's mode state, followed by a setting row
 * whose title follows the selected mode.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow

// 翻译语向分组内容：模式分段控件 + 说明行。
@Composable
fun ColumnScope.ModeSettingsContent(mode: MutableState<Int>) {
    // Tapping a segment writes its index, 0 to 2, into mode, which also indexes MODE_NOTE.
    SegmentedControl(listOf("自动识别", "中 → 英", "英 → 中"), mode.value, { mode.value = it },
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp))
    SettingRow(
        MODE_NOTE[mode.value],
        "下面这个框留空就用上面的语向；填了则以它为准，可以翻其他语言",
    )
}
