/*
 * Starts playback of one media item on the shared MediaPlayer in PlayerHolder, or toggles pause
 * and resume on it. A new player is built only when none exists or it holds a different uri. Any
 * exception ends up as a user-facing message in errState.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.tools.audio.AudioTools.PlayerHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 启动播放（含失败的人话）——复用同一播放器（可暂停/继续），换文件才重建。 */
internal suspend fun startPlayback(
    info: MediaInfo,
    context: Context,
    durState: MutableState<Long>,
    speedIdxState: MutableState<Int>,
    playingState: MutableState<Boolean>,
    errState: MutableState<String?>,
) {
    runCatching {
        withContext(Dispatchers.Main) {
            // Reuse needs both a live player and a matching uri string. A player left over for
            // another file is released before the rebuild.
            val keep = PlayerHolder.current != null && PlayerHolder.uri == info.uri.toString()
            if (!keep) {
                PlayerHolder.release()
                val mp = MediaPlayer().apply {
                    setDataSource(context, info.uri)
                    // prepare() is synchronous, so it blocks the main thread here until the source
                    // is ready.
                    prepare()
                    start()
                }
                PlayerHolder.current = mp
                PlayerHolder.uri = info.uri.toString()
                durState.value = mp.duration.toLong()
                applySpeed(mp, SPEEDS[speedIdxState.value])
                playingState.value = true
            } else {
                val mp = PlayerHolder.current
                if (playingState.value) { mp?.pause(); playingState.value = false }
                else { mp?.start(); PlayerHolder.current?.let { applySpeed(it, SPEEDS[speedIdxState.value]) }; playingState.value = true }
            }
        }
    }.onFailure { e ->
        errState.value =
            "放不了：${e.message ?: "这个格式系统解不了"}\n可以先用「音频格式转换」转成 WAV 再播"
    }
}
