/*
 * Renders a brightness control group. The slider and two preset buttons write into the shared
 * level state, and a third button clears this window's brightness override and reports that
 * through note. Both states are owned by the caller and passed in, so anything reading them sees
 * these changes.
 */
package com.calnenor.toolbox.tools.system

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors

/**
 * Activity may be null. In that case the reset button touches no window but still sets note, and
 * the hint row shows the cannot-change text.
 */
internal class BrightBodyGroup(
    private val activity: Activity?,
    private val level: MutableFloatState,
    private val note: MutableState<String>,
) {
    @Composable
    fun ColumnScope.content() {
        Slider(
            value = level.floatValue,
            onValueChange = { level.floatValue = it },
            valueRange = 0.02f..1f,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            colors = calnenorSliderColors(),
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                PrimaryButton("最低", fillWidth = true) { level.floatValue = 0.02f }
            }
            Spacer(Modifier.width(12.dp))
            Box(Modifier.weight(1f)) {
                PrimaryButton("最高", fillWidth = true) { level.floatValue = 1f }
            }
            Spacer(Modifier.width(12.dp))
            // A weight of 1.2 against 1 and 1 gives the longer reset label a wider share of the
            // row.
            Box(Modifier.weight(1.2f)) {
                PrimaryButton("交还系统", fillWidth = true) {
                    // runCatching swallows any exception from reading or assigning window
                    // attributes, so the note below is set whether or not the reset succeeded.
                    runCatching {
                        // The attributes are changed and then assigned back to window.attributes,
                        // which applies them. BRIGHTNESS_OVERRIDE_NONE makes the window follow
                        // system brightness.
                        activity?.window?.let { w ->
                            val a = w.attributes; a.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; w.attributes = a
                        }
                    }
                    note.value = "已把这个窗口的亮度交还系统控制。"
                }
            }
        }
        // The title depends only on whether activity is null.
        SettingRow(
            if (activity == null) "这里改不动亮度" else "只改本窗口，不动系统亮度",
            "系统全局亮度在「亮度与灰阶」那条改（要「修改系统设置」权限）",
            icon = "亮",
            iconColor = AppleColors.Yellow,
            showChevron = false,
        )
    }
}
