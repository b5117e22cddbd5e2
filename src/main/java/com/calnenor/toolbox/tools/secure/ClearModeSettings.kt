/*
 * Renders the clearing settings: a segmented picker stores the chosen index in mode, and that
 * index decides which controls follow, each writing straight into a state the caller owns.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.IosSwitch
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.ui.Field

@Composable
fun ColumnScope.ClearModeSettings(
    modes: List<String>,
    mode: MutableState<Int>,
    secs: MutableState<String>,
    running: MutableState<Boolean>,
) {
    SettingRow("清理方式", seg = false)
    SegmentedControl(modes, mode.value, { mode.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
    // Only index 1 shows the interval field, and the text is stored raw here without being checked
    // against 5–600.
    if (mode.value == 1) {
        Field("间隔（5–600 秒）", secs.value, { secs.value = it }, numeric = true)
    }
    // Index 2 hides the switch, so running keeps its last value while it is hidden.
    if (mode.value != 2) {
        SettingRow(
            "启用",
            sub = "关掉开关或离开这一页就停",
            seg = false,
            trailing = {
                IosSwitch(running.value, { running.value = it })
            },
        )
    }
}
