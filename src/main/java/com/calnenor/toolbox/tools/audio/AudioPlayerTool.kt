/*
 * Composes the player screen around state holders that the playback helpers receive. startPlayback
 * gets dur, speedIdx, playing and err, and trackPlaybackPosition gets playing and pos.
 * PlaybackControls shows pos and dur and edits speedIdx inside the card. The player itself lives
 * in AudioTools.PlayerHolder; the stop button releases it, and so does the dispose effect when the
 * screen leaves composition.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/**
 * Audio player page: pick a file, then play or stop it at a chosen speed, with progress and errors
 * shown below.
 */
@Composable
internal fun AudioPlayerTool() {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val p = remember { AudioTools.Picked() }
        val playing = remember { mutableStateOf(false) }
        // Index into SPEED_LABELS, starting at 2. It is used directly as an index, so it must stay
        // within that list.
        val speedIdx = remember { mutableStateOf(2) }
        val pos = remember { mutableStateOf(0L) }
        val dur = remember { mutableStateOf(0L) }
        // Error text from startPlayback; null hides the error box.
        val err = remember { mutableStateOf<String?>(null) }

        // 播放状态变化时刷新进度
        LaunchedEffect(playing.value) { trackPlaybackPosition(playing, pos) }

        // 离开本页时释放播放器
        DisposableEffect(Unit) { PlayerReleaseEffect() }

        Column {
                AudioTools.fileCard(p)

                val m = p.info
                // With no file picked, only the file card is shown and nothing below it renders.
                if (m == null) return@Column

                GroupCard {
                    // PlaybackControls returns a function of the card's scope; calling it with
                    // this lays the controls out inside the card.
                    PlaybackControls(m, pos, dur, speedIdx)(this)
                }

                // The label flips to pause while playing is true.
                val s = if (playing.value) "暂停" else "播放"

                // The click handler is rebuilt when the scope, picked file or context changes.
                val onPlay: () -> Unit = remember(scope, m, context) {
                    {
                        // 按所选倍速开始播放或暂停/继续，出错时显示原因
                        scope.launch { startPlayback(m, context, dur, speedIdx, playing, err) }
                    }
                }

                PrimaryButton(s, onClick = onPlay)
                Spacer(Modifier.height(8.dp))
                // Stop releases the player and resets playing and pos to 0. It only writes state
                // holders, so it is remembered once.
                val stop = remember { { AudioTools.PlayerHolder.release(); playing.value = false; pos.value = 0 } }
                PrimaryButton("停止", outlined = true, onClick = stop)

                // Stop does not touch err, so a shown error stays until startPlayback writes it
                // again.
                err.value?.let { ResultBox(it) }

                // 播放中提示当前倍速
                if (playing.value) {
                    // The speed label is looked up from speedIdx each time this recomposes.
                    ResultBox("正在以 ${SPEED_LABELS[speedIdx.value]} 播放\n倍速是改采样率实现的，2 倍速下系统不支持的编码可能没声，退回 1× 即可。")
                }
            }
    }
