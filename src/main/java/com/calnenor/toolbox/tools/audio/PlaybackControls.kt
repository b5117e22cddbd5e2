/*
 * Draws the progress row, a seek slider and a speed selector for one media item. Position and
 * duration come from shared state, and user changes go to the shared player in PlayerHolder.
 * Seeking writes the new position into posState first, so the display moves even when no player is
 * loaded. The chosen speed index is stored in speedIdxState and is applied only if a player
 * currently exists.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.tools.audio.AudioTools.PlayerHolder

/**
 * 播放页控件：进度条（拖拽跳转）+ 倍速，放在 GroupCard 里。
 */
class PlaybackControls(
    private val info: MediaInfo,
    private val posState: MutableState<Long>,
    private val durState: MutableState<Long>,
    private val speedIdxState: MutableState<Int>,
) {

    /**
     * The slider shows pos/dur clamped to 0..1, and shows 0 when dur is 0 or less. Dragging to
     * f=0.25 with dur=200000 sets pos to 50000 and seeks the player to 50000. Any seek exception
     * is swallowed by runCatching.
     */
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        val pos by posState
        val dur by durState

        // This is true only when the holder's uri string equals this file's uri. Otherwise the
        // subtitle tells the user that pressing play loads it.
        val loaded = PlayerHolder.uri == info.uri.toString()
        SettingRow(
            title = "进度",
            subtitle = if (loaded) "已载入" else "点播放才会载入这个文件",
            value = "${TimeFormat.clock(pos)} / ${TimeFormat.clock(dur)}",
            mono = true,
        )

        // 进度条：拖拽即跳转
        Slider(
            value = if (dur <= 0) 0f else (pos.toFloat() / dur).coerceIn(0f, 1f),
            onValueChange = { f ->
                val target = (dur * f).toLong()
                posState.value = target
                runCatching { PlayerHolder.current?.seekTo(target.toInt()) }
            },
            colors = calnenorSliderColors(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )

        // 倍速
        SegmentedControl(
            labels = SPEED_LABELS,
            selectedIndex = speedIdxState.value,
            onSelect = { i ->
                speedIdxState.value = i
                PlayerHolder.current?.let { applySpeed(it, SPEEDS[i]) }
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
