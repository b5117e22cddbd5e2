package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.design.tokens

import kotlin.math.roundToInt

/**
 * Renders the tuner readout from state holders; each value is read through its accessor, so this
 * function only displays and never writes readings.
 */
@Composable
private fun ColumnScope.GroupCardContent(
    note: MutableState<String>,
    cents: MutableFloatState,
    f: MutableFloatState,
    db: MutableFloatState,
    clarity: MutableFloatState,
    a4: MutableFloatState,
) {
    // 大字读数
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 132.dp)
            .background(tokens().fill, RoundedCornerShape(18.dp)),
        Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                noteOf(note),
                color = AudioTools3.tintColor(centsOf(cents)),
                fontSize = 46.sp,
                fontWeight = FontWeight.Bold,
            )
            // A frequency of zero or below means no pitch was detected, so a prompt replaces the
            // Hz and cents line instead of showing "0.0 Hz".
            Text(
                if (frequencyOf(f) > 0f)
                    "%.1f".format(frequencyOf(f)) + " Hz　偏差 ${centsOf(cents).roundToInt()} 音分"
                else "安静一点，弹一个键试试",
                color = tokens().secondaryLabel,
                fontSize = 13.sp,
            )
        }
    }
    AudioTools3.DeviationBar(centsOf(cents))

    // Clarity is a 0..1 fraction shown as a whole percent, for example 0.873 becomes 87%.
    SettingRow(
        "输入电平",
        value = "%.0f".format(dbOf(db)) + " dBFS　置信度 " +
            (clarityOf(clarity) * 100).roundToInt() + "%",
    )
    SettingRow("A4 基准", value = "${a4Of(a4).roundToInt()} Hz")
    // The slider is disabled, so the remembered callback never fires; the range 415..466 Hz bounds
    // the A4 value it displays.
    Slider(
        value = a4Of(a4),
        onValueChange = remember { { value: Float -> setA4(a4, value) } }, // 禁用
        enabled = false,
        valueRange = 415f..466f,
        colors = calnenorSliderColors(),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    )
}
