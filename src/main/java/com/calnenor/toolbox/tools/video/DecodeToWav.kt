/*
 * Decodes the source's audio into a temporary PCM WAV, saves it as an audio export and reports the
 * result in msg. The work runs inside runQueued with decoder progress forwarded, and
 * PcmAudio.Unsupported failures also show their suggestion.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.PcmAudio
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued

/** 通用兜底：解码成真 PCM WAV。 */
internal suspend fun decodeToWav(msg: MutableState<String>, info: MediaInfo, context: Context) {
    msg.value = "解码中…"
    val r = runCatching {
        runQueued("提取音频", info.displayName, "解码为 WAV") { onProgress ->
            val wav = Exporter.tempFile(context, "a_${System.currentTimeMillis()}.wav")
            PcmAudio.decodeToWav(context, info.uri, wav) { onProgress(it) }
            // Only the last extension is replaced, so a.b.mp4 becomes a.b.wav, and a name without
            // a dot just gains .wav.
            val name = info.displayName.substringBeforeLast('.') + ".wav"
            val out = Exporter.save(context, wav, name, "audio/wav", ExportKind.AUDIO)
            // The size is read from the temp WAV, not from the saved copy.
            Outcome(out.toString(), TimeFormat.bytes(wav.length()), out.toString())
        }
    }
    r.onSuccess { msg.value = "已导出 WAV\n$it" }
        .onFailure { e ->
            msg.value = when (e) {
                is PcmAudio.Unsupported -> "失败：${e.reason}\n${e.suggestion}"
                else -> "失败：${e.message}"
            }
        }
}
