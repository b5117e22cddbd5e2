package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Audio player page: pick a file, then play or stop it at a chosen speed, with progress and errors
 * shown below.
 */
val audioToolsLambda5: @Composable () -> Unit = {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val p = remember { AudioTools.Picked() }
        var playing by remember { mutableStateOf(false) }
        var speedIdx by remember { mutableStateOf(2) }
        var pos by remember { mutableStateOf(0L) }
        var dur by remember { mutableStateOf(0L) }
        var err by remember { mutableStateOf("") }

        // 播放状态变化时刷新进度
        LaunchedEffect(playing) { if (playing) { delay(100); pos = AudioTools.Ops.readPositionMs() } }

        // 离开本页时释放播放器
        DisposableEffect(Unit) { onDispose { AudioTools.PlayerHolder.release() } }

        Column {
                AudioTools.fileCard(p)

                val m = p.info
                // With no file picked, only the file card is shown and nothing below it renders.
                if (m == null) return@Column

                GroupCard {
                    groupContent(info = m, pos, dur, speedIdx)
                }

                val s = if (playing) "暂停" else "播放"

                // The click handler is rebuilt when the scope, picked file or context changes.
                val onPlay: () -> Unit = remember(scope, m, context) {
                    {
                        scope.launch {
                            // 按所选倍速开始播放，出错时显示原因
                            try {
                                // play returns the duration, which is stored in dur for the
                                // progress display.
                                dur = AudioTools.PlayerHolder.play(context, m, speedIdx)
                                playing = true
                            } catch (e: Exception) {
                                // Some exceptions have no message, so fall back to toString to
                                // keep the error text non-empty.
                                err = e.message ?: e.toString()
                            }
                        }
                    }
                }

                PrimaryButton(s, onClick = onPlay)
                Spacer(Modifier.height(8.dp))
                // Stop releases the player and resets playing and pos to 0. It only writes state
                // holders, so it is remembered once.
                val stop = remember { { AudioTools.PlayerHolder.release(); playing = false; pos = 0 } }
                PrimaryButton("停止", outlined = true, onClick = stop)

                if (err.isNotEmpty()) ResultBox(err)

                // 播放中提示当前倍速
                if (playing) {
                    ResultBox("正在以 ${SPEED_LABELS[speedIdx]} 播放\n倍速是改采样率实现的，2 倍速下系统不支持的编码可能没声，退回 1× 即可。")
                }
            }
    }
