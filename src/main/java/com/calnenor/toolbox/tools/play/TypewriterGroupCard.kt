/*
 * Draws the typewriter controls inside a group card: a segmented picker over ClickPlayer.KINDS, a
 * volume percentage with its slider, and a text field that clicks while typing. Every value lives
 * in state holders owned by the caller and is read and written through the typewriter helpers. On
 * each edit, the text field compares the new length with the last recorded length, then stores
 * both the length and the text.
 */
package com.calnenor.toolbox.tools.play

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

import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.tools.play.FunTools2.ClickPlayer
import com.calnenor.toolbox.ui.Field

import kotlin.math.roundToInt

/** 打字机组：音色、音量与打字输入框。 */
internal class TypewriterGroupCard(
    private val player: ClickPlayer,
    private val kindState: MutableIntState,
    private val gainState: MutableFloatState,
    private val textState: MutableState<String>,
    private val lastLenState: MutableIntState,
    private val tapsState: MutableIntState,
) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        val kinds = ClickPlayer.KINDS
        SegmentedControl(
            options = kinds,
            current = typewriterKind(kindState),
            onChange = { setTypewriterKind(kindState, it) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        )
        SettingRow(
            label = "音量",
            sub = null,
            value = "${(typewriterGain(gainState) * 100).roundToInt()}%",
        )
        Slider(
            value = typewriterGain(gainState),
            onValueChange = { setTypewriterGain(gainState, it) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            colors = calnenorSliderColors(),
        )

        Field(
            label = "在这里打字，每加一个字响一声",
            value = typewriterText(textState),
            onValueChange = { v ->
                if (v.length > typewriterLastLen(lastLenState)) {
                    // The tap count rises by exactly one per growing edit, in step with the single
                    // click below.
                    setTypewriterTaps(tapsState, typewriterTaps(tapsState) + 1)
                    player.click()
                }
                setTypewriterLastLen(lastLenState, v.length)
                setTypewriterText(textState, v)
            },
            hint = "删除不发声，只有新增字符才响",
        )
    }
}
