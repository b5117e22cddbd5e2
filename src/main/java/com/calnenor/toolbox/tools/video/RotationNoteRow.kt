/*
 * Emits one fixed SettingRow labelled 说明 into a column scope. It takes no input, so every card
 * that uses it shows the same note.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.SettingRow

internal object RotationNoteRow {
    @Composable
    operator fun ColumnScope.invoke() {
        // Fixed note row explaining that rotation changes pixel orientation, not a metadata flag.
        SettingRow("说明", "这里改的是像素方向，不是元数据标记，任何播放器都认", "顺时角度")
    }
}
