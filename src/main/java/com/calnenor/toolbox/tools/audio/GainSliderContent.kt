/*
 * Shows a gain factor as a whole-number percentage and lets a slider change it, reading and
 * writing the same MutableFloatState that its owner passes in.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors

internal class GainSliderContent(private val gain: MutableFloatState) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The label rounds factor × 100 to no decimals, so 1.25 shows as "125%".
        SettingRow("增益", value = "%.0f%%".format(gain.floatValue * 100))
        // The range 0 to 4 spans silence up to 400%, and the callback is remembered so one lambda
        // is reused across recompositions.
        Slider(
            gain.floatValue, remember<(Float) -> Unit> { { gain.floatValue = it } }, valueRange = 0f..4f,
            colors = calnenorSliderColors(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        )
    }
}
