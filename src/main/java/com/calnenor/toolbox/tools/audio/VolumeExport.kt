/*
 * Runs a volume export as a queued job: it decodes the media into a temporary WAV with the current
 * gain and fade, saves it as audio, and reports status through the msg state.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.PcmAudio
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runVolumeExport(
    msg: MutableState<String>,
    info: MediaInfo,
    gain: MutableFloatState,
    context: Context,
    fade: MutableState<String>,
) {
    msg.value = "处理中…"
    runCatching {
        runQueued(
            "音量调整",
            info.displayName,
            "增益 %.0f%%".format(gain.floatValue * 100),
        ) { report ->
            val temp = Exporter.tempFile(context, "vol_${System.currentTimeMillis()}.wav")
            // If the fade text is empty or not an integer, the fade falls back to 0 ms.
            PcmAudio.decodeToWav(
                context = context,
                uri = info.uri,
                out = temp,
                gain = gain.floatValue,
                fadeMs = fade.value.toIntOrNull() ?: 0,
                progress = report,
            )
            // Only the last extension is dropped, so "song.mp3" is saved as "song_vol.wav"; a name
            // with no dot is kept whole.
            val savedUri = Exporter.save(
                context, temp,
                "${info.displayName.substringBeforeLast('.')}_vol.wav",
                "audio/wav", ExportKind.AUDIO,
            )
            Outcome(
                value = savedUri.toString(),
                detail = "已导出 ${TimeFormat.bytes(temp.length())}",
            )
        }
    }.onSuccess {
        // On success the gain is read again for the message. On failure, PcmAudio.Unsupported
        // shows its reason and suggestion on two lines, and any other error shows only its
        // message.
        msg.value = "已导出 ${"%.0f".format(gain.floatValue * 100)}% 增益版本\n$it"
    }.onFailure { e ->
        msg.value = when (e) {
            is PcmAudio.Unsupported -> "失败：${e.reason}\n${e.suggestion}"
            else -> "失败：${e.message}"
        }
    }
}
