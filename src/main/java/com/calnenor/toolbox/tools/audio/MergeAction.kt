package com.calnenor.toolbox.tools.audio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.AudioDsp
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued

/** 合并音频 ------------------------------------------------------- */
private class MergeAction(
    private val uris: MutableState<List<Uri>>,
    private val context: Context,
    private val fade: MutableFloatState,
    private val msg: MutableState<String>,
) {
    suspend fun run() {
        runCatching {
            runQueued("音频合并", "${uris.value.size} 段", "顺序拼接") { p ->
                val pcm = uris.value.take(12).mapIndexed { i, uri ->
                    p(i.toFloat() / (uris.value.size + 1))
                    // Each clip is cut to 300 seconds, and only the first 12 are decoded even if
                    // more were picked.
                    AudioDsp.decode(context, uri, 300)
                }
                p(0.85f)
                // The fade value from the UI sets the overlap at each join.
                val joined = AudioDsp.crossfadeJoin(pcm, fade.floatValue)
                val name = "窄台_合并_${System.currentTimeMillis()}.wav"
                val f = Exporter.tempFile(context, name)
                AudioDsp.writeWav(f, joined)
                val dest = Exporter.save(context, f, name, "audio/wav", ExportKind.AUDIO)
                // Duration in ms is frames over sample rate; 441000 frames at 44100 Hz gives 10000
                // ms.
                val summary = "${pcm.size} 段 · ${TimeFormat.clock((joined.frames.toDouble() / joined.sampleRate * 1000).toLong())} · ${TimeFormat.bytes(f.length())}"
                Outcome("$summary\n$dest", summary, dest.toString())
            }
        }.onSuccess { msg.value = "已合并\n$it" }
            .onFailure { msg.value = "失败：${it.message ?: it.javaClass.simpleName}\n其中一段没有音轨时会整批失败，先把它去掉" }
    }
}
