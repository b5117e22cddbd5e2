/*
 * Shows six test-tone rows that share one MediaPlayer and one label naming the row now playing.
 * Tapping an idle row starts SystemTools.playTone for its name. Tapping the playing row stops and
 * releases the player, and the callback passed to playTone clears the label.
 */
package com.calnenor.toolbox.tools.system

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.ui.ResultBox

/** 系统·声音测试：内置测试音播放（左/右/双声道、低/高频、扫频），便于自检音量与声道 */
@Composable
fun SoundTestSection() {
    val ctx = LocalContext.current
    var playing by remember { mutableStateOf("") }
    var mp by remember { mutableStateOf<MediaPlayer?>(null) }
    // Releases any player still held when the section leaves composition.
    DisposableEffect(Unit) { onDispose { runCatching { mp?.release() } } }

    val names = listOf("左声道", "右声道", "双声道", "低频 100Hz", "高频 8kHz", "扫频 200→6k")
    Column {
        SectionLabel("测试音", "0.6 秒正弦，跟随媒体音量")
        GroupCard {
            // The last flag is false only for the final row, which compares i with lastIndex.
            names.forEachIndexed { i, n ->
                SettingRow(n, if (playing == n) "正在播放" else "", if (playing == n) "停止" else "播放", "播",
                    AppleColors.pink, i != names.lastIndex) {
                    // Clearing mp after release keeps the dispose hook from releasing the same
                    // player again.
                    if (playing == n) { runCatching { mp?.stop(); mp?.release() }; mp = null; playing = "" }
                    else { playing = n; mp = SystemTools.playTone(ctx, n) { playing = "" }; if (mp == null) playing = "" }
                }
            }
        }
        ResultBox("听不到就先看媒体音量是不是零；左右声道各听一遍，能查出一边喇叭不出声。")
    }
}
