package com.calnenor.toolbox.tools.play

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.ResultBox

object FunTools2 {

    // 打字机式键盘声：三种手感都是现场合成的短脉冲。
    @Composable
    fun TypewriterBody() {
        // Remembered so one player lives across recompositions; it is released only by the
        // DisposableEffect below.
        val player = remember { ClickPlayer() }
        var text by remember { mutableStateOf("") }
        var lastLen by remember { mutableIntStateOf(0) }
        // Index into ClickPlayer.KINDS. It is set only from that list's own indices, so lookups
        // stay in bounds.
        var kindIdx by remember { mutableIntStateOf(0) }
        // The Slider has no valueRange, so it uses its default 0..1 and gain stays in that range.
        var gain by remember { mutableFloatStateOf(0.45f) }
        var taps by remember { mutableIntStateOf(0) }
        var message by remember { mutableStateOf("") }

        // 离开时释放播放器。
        DisposableEffect(Unit) { onDispose { player.release() } }

        // 换型/换强度时重新配置音色。
        LaunchedEffect(kindIdx, gain) {
            // Also runs on first composition, so the player is configured with index 0 and gain
            // 0.45 before any click.
            player.configure(kindIdx, gain)
        }

        Column {
            SectionLabel("键盘手感", ClickPlayer.KINDS[kindIdx])
            GroupCard {
                ClickPlayer.KINDS.forEachIndexed { index, name ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = kindIdx == index, onClick = { kindIdx = index })
                        Text(name)
                    }
                }
                Slider(
                    value = gain,
                    onValueChange = { gain = it },
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { newText ->
                        // 每次输入或删除都响一下
                        if (newText.length != lastLen) {
                            player.click()
                            // Counts sounds from typing only; the buttons below do not add to it.
                            taps++
                        }
                        lastLen = newText.length
                        text = newText
                    },
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            ) {
                Box(Modifier.weight(1f)) {
                    PrimaryButton(
                        text = "试响一下",
                        fillWidth = true,
                        onClick = remember(player) { { player.click() } }
                    )
                }
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    PrimaryButton(
                        text = "压到最低",
                        fillWidth = true,
                        onClick = remember(player) {
                            {
                                // Writing gain here changes a key of the LaunchedEffect above, so
                                // the player is reconfigured with 0 after this recomposition.
                                gain = 0f
                                player.click()
                                message = "强度已压到最低"
                            }
                        }
                    )
                }
            }
            // Hidden until the minimum button has been pressed once.
            if (message.isNotEmpty()) ResultBox(message)
            ResultBox(
                "已经响过 $taps 次。三种声音都是现场算出来的短脉冲：机械键盘是高调「咔」加一点余响，老式打字机是低频「哒」带拖尾，软膜键盘闷而短。\n没有音频文件，也没有第三方库；系统音池（ToneGenerator）那种来电提示味没用在打字上。媒体音量被系统压到 0 时是听不见的，这跟 App 无关。"
            )
        }
    }

}
