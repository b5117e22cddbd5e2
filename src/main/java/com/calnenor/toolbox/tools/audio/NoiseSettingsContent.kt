/*
 * Draws the noise settings: type selector with a short description, a volume slider and
 * sleep-timer presets, all writing to caller-owned state holders. Type and volume changes are also
 * pushed straight into the tone player's live flags, so the sound changes during playback without
 * restarting. The volume slider uses the same fade formula as the countdown, so dragging it near
 * the end does not undo the fade.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.media.TonePlayer
import kotlin.math.roundToInt

@Composable
internal fun ColumnScope.NoiseSettingsContent(
    names: List<String>,
    type: MutableIntState,
    gain: MutableFloatState,
    leftSec: MutableIntState,
    minutes: MutableIntState,
) {
    // 当前类型的一句说明
    val tip = when (type.intValue) {
        0 -> "频谱平，最遮人声，也最刺耳"
        1 -> "每倍频程 -3dB，像下雨，久听不累"
        else -> "每倍频程 -6dB，像房间里的低频轰鸣"
    }
    SettingRow(label = "噪声类型", value = "${names[type.intValue]}　$tip")
    SegmentedControl(
        labels = names,
        selected = type.intValue,
        onSelect = remember { { i -> type.intValue = i; TonePlayer.flags()?.shape = when (i) {
            0 -> TonePlayer.Shape.NOISE_WHITE
            1 -> TonePlayer.Shape.NOISE_PINK
            else -> TonePlayer.Shape.NOISE_BROWN
        } } },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
    // Gain is a 0..1 fraction shown as a rounded percentage, so 0.456 displays as 46%.
    SettingRow(label = "音量", value = "${(gain.floatValue * 100).roundToInt()}%")
    // While 1 to 20 seconds remain, the dragged value is scaled like the countdown fade: dragging
    // to 0.8 with 10 seconds left applies 0.4, while the stored gain keeps 0.8.
    Slider(
        value = gain.floatValue,
        onValueChange = remember {
            { v ->
                gain.floatValue = v
                // 倒数 20 秒内淡出优先：拖动别把淡出盖掉
                TonePlayer.flags()?.gain = if (leftSec.intValue in 1..20) v * (leftSec.intValue / 20f) else v
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        colors = calnenorSliderColors(),
    )
    SettingRow(label = "定时", value = "${minutes.value} 分钟")
    // A value of 0 means no timer and is labelled separately. A minutes value outside this list
    // makes indexOf return -1 for the selection.
    val presets = listOf(10, 20, 30, 45, 60, 0)
    SegmentedControl(
        labels = presets.map { if (it == 0) "不关" else "$it" },
        selected = presets.indexOf(minutes.value),
        onSelect = remember { { i -> minutes.value = presets[i] } },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
