package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.TimeFormat

@Composable
private fun ColumnScope.GroupCardContent(level: MutableFloatState, elapsed: MutableIntState) {
    // 电平条
    Box(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp).background(tokens().fill, RoundedCornerShape(10.dp)),
    ) {
        val bars = 24
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            for (i in 0 until bars) {
                // Bars light from the left: level 0.5 gives 0.5 × 24 = 12, so bars 0 to 11 light;
                // 0 lights none and 1 lights all.
                val active = level.floatValue * bars > i
                // Lit bars grow from 14dp at bar 0 to 14 + 23 × 1.4 = 46.2dp at bar 23, staying
                // within the 56dp strip.
                Box(
                    Modifier.weight(1f).height(if (active) (14 + i * 1.4f).dp else 6.dp).padding(horizontal = 1.5.dp)
                        .background(if (active) AppleColors.green.copy(0.9f) else tokens().tertiaryLabel.copy(0.25f), RoundedCornerShape(2.dp)),
                )
            }
        }
    }
    // Elapsed counts seconds; clock takes milliseconds.
    SettingRow("已录", value = TimeFormat.clock(elapsed.intValue * 1000L))
    SettingRow("格式", "系统编码器，录完直接进相册「糯叽工具箱」", "M4A / AAC 128kbps")
}
