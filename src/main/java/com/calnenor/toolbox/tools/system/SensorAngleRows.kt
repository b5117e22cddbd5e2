/*
 * Renders two setting rows showing the front-back and left-right tilt angles, each to one decimal
 * degree.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import kotlin.math.abs

@Composable
internal fun ColumnScope.SensorAngleRows(degX: Float, degY: Float) {
    SettingRow(title = "前后倾角", value = "%.1f°".format(degX), tint = AppleColors.blue, iconText = "前")
    // The level label shows only when both angles are under 0.6° in magnitude: 0.5 and -0.3 give
    // it, while 0.6 leaves it empty.
    SettingRow(
        "左右倾角",
        if (abs(degX) < 0.6 && abs(degY) < 0.6) "已水平" else "",
        "%.1f°".format(degY),
        "左",
        AppleColors.blue,
        false
    )
}
