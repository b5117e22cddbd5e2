/*
 * Shows the shared azimuth state as one settings row, reading it during composition so the row
 * redraws whenever that float changes.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import kotlin.math.roundToInt

class AzimuthSettingRow(private val azim: androidx.compose.runtime.MutableFloatState) {
    @Composable
    fun ColumnScope.Content() {
        // Degrees round to the nearest integer, with ties going up, so 89.5 shows as 90°.
        SettingRow(
            "方位角",
            "机顶朝向；${SystemTools.dirName(azim.floatValue)}",
            "${azim.floatValue.roundToInt()}°",
            "针",
            AppleColors.orange,
            false
        )
    }
}
