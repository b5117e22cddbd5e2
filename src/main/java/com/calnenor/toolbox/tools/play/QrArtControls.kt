/*
 * Shows the input panel for QR art settings as a column of text fields, a style picker and a
 * quiet-zone slider. Every control reads from one of the six injected state holders and writes
 * user edits straight back into it, so whoever owns those states sees each change at once and
 * decides when to render. Content is an extension on ColumnScope, so it must be called inside a
 * Column.
 */
package com.calnenor.toolbox.tools.play

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.ui.Field

import kotlin.math.roundToInt

/** 二维码出图的参数：内容 / 码型 / 颜色 / 静区 / 说明。 */
private class QrArtControls(
    private val textState: MutableState<String>,
    private val styleState: MutableIntState,
    private val fgHexState: MutableState<String>,
    private val bgHexState: MutableState<String>,
    private val padState: MutableIntState,
    private val captionState: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Field(
            "二维码内容",
            textState.value,
            { textState.value = it },
            hint = "链接越长模块越密，越小越难扫",
        )
        // The state keeps the position of the chosen segment within FunTools2.QR_STYLES, not its
        // label.
        SegmentedControl(
            FunTools2.QR_STYLES,
            styleState.intValue,
            { styleState.intValue = it },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        )
        // Both colour fields store the hex text exactly as typed, with no parsing or checking in
        // this panel.
        Field("前景色 HEX", fgHexState.value, { fgHexState.value = it })
        Field("背景色 HEX", bgHexState.value, { bgHexState.value = it })

        // 静区取整后限定在 2..8 个模块
        SettingRow("静区（模块数）", "四周留白不够会扫不出来，别调到 2 以下", value = padState.intValue.toString())
        // The slider reports fractional values while dragging, and rounding makes the state change
        // only at whole modules; for example, 4.6 becomes 5.
        Slider(
            padState.intValue.toFloat(),
            { padState.intValue = it.roundToInt().coerceIn(2, 8) },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            valueRange = 2f..8f,
            colors = calnenorSliderColors(),
        )
        // A blank caption is allowed, and the renderer trims whatever is entered here.
        Field("说明条文字（可留空）", captionState.value, { captionState.value = it })
    }
}
