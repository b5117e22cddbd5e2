/*
 * Builds the settings column for document scanning. A photo row shows the chosen bitmap's pixel
 * size or placeholder text, and tapping it calls pick. An output row and a segmented picker
 * follow, and for any mode other than index 0 there are white-point and contrast sliders. The
 * class keeps no state of its own: every value lives in caller-owned holders, so docScanProcess
 * reads whatever this UI last wrote.
 */
package com.calnenor.toolbox.tools.doc

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors

/**
 * t supplies the dark flag for the accent colour of the photo row. The remaining parameters are
 * shared state that this class only reads and writes.
 */
internal class DocScanControls(
    private val base: MutableState<Bitmap?>,
    private val fileName: MutableState<String>,
    private val t: CalnenorTokens,
    private val pick: () -> Unit,
    private val modeIdx: MutableIntState,
    private val white: MutableFloatState,
    private val contrast: MutableFloatState,
) {
    @Composable
    fun ColumnScope.Content() {
        // base.value is read again after the null check to build the label, for example 3024×4032
        // for a portrait photo.
        SettingRow(if (base.value != null) "${base.value!!.width}×${base.value!!.height}" else "还没选照片",
            if (base.value == null) "挑一张拍歪的纸页" else fileName.value, null, "扫",
            AppleColors.accent(Category.DOC, t.dark), true, onClick = pick)
        // modeIdx indexes DocScanTools.modes directly, here and in docScanProcess, so it must stay
        // within that list's bounds.
        SettingRow("输出", DocScanTools.modes[modeIdx.intValue], null, "档", AppleColors.gray)
        SegmentedControl(DocScanTools.modes, modeIdx.intValue, { modeIdx.intValue = it }, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        // Mode 0 skips the whiteboard step in docScanProcess, so its tuning sliders are hidden.
        // The stored values are kept and reused when another mode is picked.
        if (modeIdx.intValue != 0) {
            // Two decimals suit the narrow 0.4–0.97 range, for example 0.85.
            SettingRow("白点", "越小白底越多；底灰没消干净就调小", String.format("%.2f", white.floatValue), "亮", AppleColors.orange)
            Slider(white.floatValue, { white.floatValue = it },
                valueRange = 0.4f..0.97f, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), colors = calnenorSliderColors())
            // One decimal suits the 1–3.5 range, for example 2.0.
            SettingRow("对比度", "字太淡就加大", String.format("%.1f", contrast.floatValue), "比", AppleColors.green)
            Slider(contrast.floatValue, { contrast.floatValue = it },
                valueRange = 1f..3.5f, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), colors = calnenorSliderColors())
        }
    }
}
