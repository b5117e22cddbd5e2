/*
 * Runs a sleep-noise screen where the user picks white, pink or brown noise, a volume and a
 * session length, then drives the shared TonePlayer. Start maps the chosen index to a player shape
 * and seeds the remaining-seconds state, which a keyed effect counts down. Stop or leaving the
 * screen halts playback. A second button exports a sample in a coroutine and shows the returned
 * message.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.media.TonePlayer
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/** 白噪音助眠：白/粉/棕噪声，定时结束前 20 秒淡出，可导出 60 秒样本。 */
@Composable
internal fun NoiseMachineTool() {
        // ====== 噪音类型选择（白噪 / 粉噪 / 棕噪）+ 音量 + 时长 + 60 秒样本导出 ======
        // ====== Noise type (white / pink / brown) + volume + length + 60s sample export ======
        val type = remember { mutableIntStateOf(1) }            // 0 白 1 粉 2 棕
        val gain = remember { mutableFloatStateOf(0.22f) }      // 播放音量
        val minutes = remember { mutableIntStateOf(30) }        // 0 = 无限
        val ctx = LocalContext.current
        val playing = remember { mutableStateOf(false) }
        val leftSec = remember { mutableIntStateOf(0) }         // 剩余秒数
        var expMsg by remember { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        val names = listOf("白噪", "粉噪", "棕噪")

        // The dispose block stops TonePlayer, since the countdown that ends the session does not
        // outlive this screen.
        DisposableEffect(Unit) { onDispose { TonePlayer.stop() /* 离开页面停止播放 | stop playing when leaving */ } }
        // The effect is keyed on both values, so it restarts whenever playback toggles or the
        // remaining seconds change.
        LaunchedEffect(playing.value, leftSec.intValue) { countdownLoop(playing, leftSec, gain) }

        Column {
            GroupCard {
                NoiseSettingsContent(names, type, gain, leftSec, minutes)
            }

            // The seconds are widened to Long before the multiplication, because the unlimited
            // sentinel, 536870911, times 1000 would overflow Int.
            PrimaryButton(if (playing.value) "停止（剩 ${TimeFormat.clock(leftSec.intValue * 1000L)}）" else "开始", onClick = {
                if (playing.value) { TonePlayer.stop(); playing.value = false; leftSec.intValue = 0 }
                else {
                    // Index 0 maps to white and 1 to pink, and any other value falls through to
                    // brown.
                    TonePlayer.start(
                        shape = when (type.intValue) {
                            0 -> TonePlayer.Shape.NOISE_WHITE
                            1 -> TonePlayer.Shape.NOISE_PINK
                            else -> TonePlayer.Shape.NOISE_BROWN
                        },
                        gain = gain.floatValue
                    )
                    playing.value = true
                    // 无限时长用一个远大于 Int.MAX_VALUE / 8 的值，淡出提示据此隐藏
                    leftSec.intValue = if (minutes.intValue == 0) Int.MAX_VALUE / 4 else minutes.intValue * 60
                }
            })
            Spacer(Modifier.height(8.dp))
            PrimaryButton("导出 60 秒循环样本", secondary = true, onClick = {
                scope.launch { expMsg = exportNoise(names, type, ctx, gain) }
            })
            if (expMsg.isNotEmpty()) ResultBox(expMsg)
            // Int.MAX_VALUE / 8 is 268435455, so finite sessions stay below it and show the fade
            // hint, while the unlimited sentinel is above it and hides the hint.
            if (playing.value && leftSec.intValue < Int.MAX_VALUE / 8) {
                ResultBox("最后 20 秒会自动淡出，不会在你快睡着时突然掐断。")
            }
        }
}
