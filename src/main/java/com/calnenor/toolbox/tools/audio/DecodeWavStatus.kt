/*
 * Runs a WAV export through runQueued and mirrors it in one message state: a busy text first, then
 * the result or a failure text.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.PcmAudio
import com.calnenor.toolbox.ui.runQueued

suspend fun decodeWavStatus(msgState: MutableState<String>, info: MediaInfo, context: Context) {
    msgState.value = "解码中…"
    runCatching {
        runQueued("音频格式转换", info.displayName, "解码为 WAV") { toWavOutcome(context, info, it) }
    }.onSuccess { msgState.value = "已导出 WAV\n$it" }
        .onFailure { e ->
            msgState.value = when (e) {
                is PcmAudio.Unsupported -> "失败：${e.reason}\n${e.suggestion}"
                else -> "失败：${e.message ?: "解码器不可用"}\n这台机器可能没有 ${MediaInfo.shortCodecLabel(info.audioMime)} 的解码器"
            }
        }
}
