/*
 * Lets the user pick several audio or video clips, joins them in picked order with a crossfade at
 * each seam, and exports the result as a WAV file. The composable keeps the picked URIs, the fade
 * length and the status text in remembered state. The button passes these live state holders to a
 * MergeAction, which reads them while it runs. Success or failure is written back into the status
 * text, which the result box shows.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.media.AudioDsp
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMultiMediaPicker
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.launch

/** 合并音频 ------------------------------------------------------- */
private class MergeAction(
    private val uris: MutableState<List<Uri>>,
    private val context: Context,
    private val fade: MutableFloatState,
    private val msg: MutableState<String>,
) {
    /**
     * Any exception from decoding, joining or saving is caught here, so one bad clip fails the
     * whole batch with a message instead of crashing.
     */
    suspend fun run() {
        runCatching {
            runQueued("音频合并", "${uris.value.size} 段", "顺序拼接") { p ->
                val pcm = uris.value.take(12).mapIndexed { i, uri ->
                    p(i.toFloat() / (uris.value.size + 1))
                    AudioDsp.decode(context, uri, 300)
                }
                p(0.85f)
                // The fade length is read at this moment, in seconds as shown next to the slider
                // (0 to 3).
                val joined = AudioDsp.crossfadeJoin(pcm, fade.floatValue)
                val name = "窄台_合并_${System.currentTimeMillis()}.wav"
                val f = Exporter.tempFile(context, name)
                AudioDsp.writeWav(f, joined)
                val dest = Exporter.save(context, f, name, "audio/wav", ExportKind.AUDIO)
                // Duration in ms is frames/sampleRate*1000; for example, 441000 frames at 44100 Hz
                // gives 10000 ms.
                val summary = "${pcm.size} 段 · ${TimeFormat.clock((joined.frames.toDouble() / joined.sampleRate * 1000).toLong())} · ${TimeFormat.bytes(f.length())}"
                Outcome("$summary\n$dest", summary, dest.toString())
            }
        }.onSuccess { msg.value = "已合并\n$it" }
            .onFailure { msg.value = "失败：${it.message ?: it.javaClass.simpleName}\n其中一段没有音轨时会整批失败，先把它去掉" }
    }
}

/** 音频合并：多选几段音频，按选中顺序接起来，接口处交叉淡化。 */
@Composable
internal fun AudioMergerTool() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val fade = remember { mutableFloatStateOf(0.5f) }
    val msg = remember { mutableStateOf("") }
    // An empty pick (for example, a cancelled picker) keeps the previous list instead of clearing
    // it.
    val pick = rememberMultiMediaPicker(arrayOf("audio/*", "video/*")) { if (it.isNotEmpty()) uris.value = it }
    Column {
        GroupCard { MergePickRows(pick, uris) }
        GroupCard {
            SettingRow("交叉淡化", value = "%.1f 秒".format(fade.floatValue))
            Slider(
                value = fade.floatValue,
                onValueChange = { fade.floatValue = it },
                valueRange = 0f..3f,
                colors = calnenorSliderColors(),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
        }
        // Merging needs at least two clips.
        PrimaryButton("合并并导出", enabled = uris.value.size >= 2) {
            // Set before launching so the result box shows progress text at once.
            msg.value = "合并中…"
            scope.launch { MergeAction(uris, context, fade, msg).run() }
        }
        if (msg.value.isNotEmpty()) ResultBox(msg.value)
    }
}

