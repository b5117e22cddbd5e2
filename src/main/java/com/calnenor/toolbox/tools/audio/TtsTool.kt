/*
 * Reads typed text aloud with the platform TextToSpeech engine and can render it to a WAV file,
 * which goes to Exporter.shareFile once the engine reports done. A DisposableEffect creates one
 * engine, publishes it in the tts holder and shuts it down on disposal. Its init listener sets
 * ready and the status line after choosing the language. The speak and export buttons are enabled
 * only when ready, and each re-reads tts first. Rate and pitch come from the sliders at the moment
 * of each tap.
 */
package com.calnenor.toolbox.tools.audio

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.design.FieldLabel
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.ui.ResultBox
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * 文字转语音。拿系统自带的 TTS 引擎，调语速音调朗读，也能把读出来的声音存成音频文件。
 */
@Composable
internal fun TtsTool() {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // text starts with a sample sentence, so speak works without any typing.
        val text = remember { mutableStateOf("糯叽工具箱，把常用的工具收在一个安静的地方。") }
        // 1.0 is the normal rate and pitch for TextToSpeech, and the sliders allow half to double.
        val rate = remember { mutableFloatStateOf(1f) }
        val pitch = remember { mutableFloatStateOf(1f) }
        val status = remember { mutableStateOf("初始化中…") }
        // Only the init listener sets ready. It enables the speak and export buttons and hides the
        // help box once true.
        val ready = remember { mutableStateOf(false) }
        // msg reports speak failures and export progress, and nothing clears it.
        val msg = remember { mutableStateOf("") }

        // 初始化是异步的：给构造器一个回调，回调里才算引擎就绪，这时才能调 speak/synthesizeToFile
        val tts = remember { mutableStateOf<TextToSpeech?>(null) }

        // Keyed on Unit, so one engine is created per composition entry and shut down when it
        // leaves; recomposition never makes a new one.
        DisposableEffect(Unit) {
            // The init callback can fire before the constructor returns, so the engine is read
            // through this holder; a callback that finds it still empty returns without setting
            // ready.
            val holder = arrayOfNulls<TextToSpeech>(1)
            val listener = TextToSpeech.OnInitListener { statusCode ->
                val engine = holder[0] ?: return@OnInitListener
                // A failed init leaves ready false. The engine object still exists and is shut
                // down at disposal.
                if (statusCode != TextToSpeech.SUCCESS) {
                    status.value = "这台机器没有可用的 TTS 引擎"
                    return@OnInitListener
                }
                // If setLanguage throws, the result is treated as missing data, so ready stays
                // false.
                val r = runCatching { engine.setLanguage(Locale.CHINA) }.getOrDefault(TextToSpeech.LANG_MISSING_DATA)
                // Only missing data or unsupported language counts as not ready; other results,
                // such as a country or variant fallback, still enable the buttons.
                ready.value = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED
                status.value = if (ready.value) "引擎就绪（中文）" else "引擎在，但缺中文语音包，可能只能读英文"
            }
            val engine = TextToSpeech(ctx, listener)
            holder[0] = engine
            tts.value = engine
            // Clearing the state first makes button handlers that run after disposal return early
            // instead of calling a shut-down engine.
            onDispose {
                tts.value = null
                // runCatching lets disposal finish even if shutdown throws.
                runCatching { engine.shutdown() }
            }
        }

        Column {
            GroupCard {
                Text(status.value, color = tokens().tertiaryLabel, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                FieldLabel("要读的内容")
                // The field writes text, and both speak and export read text.value at tap time.
                TextField(
                    value = text.value, onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = tokens().fill, unfocusedContainerColor = tokens().fill,
                        focusedBorderColor = tokens().tint, unfocusedBorderColor = tokens().separator,
                        focusedTextColor = tokens().label, unfocusedTextColor = tokens().label, cursorColor = tokens().tint,
                    ),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp),
                )
                Spacer(Modifier.height(12.dp))
                // Shows the raw float, so a dragged value like 1.2345678 appears unrounded.
                FieldLabel("语速 " + rate.floatValue.toString())
                Slider(
                    value = rate.floatValue, onValueChange = { rate.floatValue = it },
                    valueRange = 0.5f..2.0f,
                    colors = SliderDefaults.colors(thumbColor = tokens().tint, activeTrackColor = tokens().tint, inactiveTrackColor = tokens().separator),
                )
                // Pitch uses the same 0.5 to 2.0 range and the same unrounded label as rate.
                FieldLabel("音调 " + pitch.floatValue.toString())
                Slider(
                    value = pitch.floatValue, onValueChange = { pitch.floatValue = it },
                    valueRange = 0.5f..2.0f,
                    colors = SliderDefaults.colors(thumbColor = tokens().tint, activeTrackColor = tokens().tint, inactiveTrackColor = tokens().separator),
                )
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                PrimaryButton("朗读", enabled = ready.value, modifier = Modifier.weight(1f)) {
                    // A null tts means the effect has been disposed. ready is not reset on
                    // disposal, so it may still read true.
                    val engine = tts.value ?: return@PrimaryButton
                    // Rate and pitch are applied at tap time, so moving a slider has no effect
                    // until the next tap.
                    engine.setSpeechRate(rate.floatValue)
                    engine.setPitch(pitch.floatValue)
                    // QUEUE_FLUSH drops anything still queued or playing, so repeated taps restart
                    // speech instead of stacking it.
                    runCatching { engine.speak(text.value, TextToSpeech.QUEUE_FLUSH, null, "calnenor-speak") }
                        .onFailure { msg.value = "朗读失败：" + it.message }
                }
                Spacer(Modifier.width(10.dp))
                PrimaryButton("停下", secondary = true, modifier = Modifier.weight(1f)) {
                    // Stop is allowed even when not ready; with no engine this does nothing.
                    runCatching { tts.value?.stop() }
                }
            }
            // Export uses the same ready gate as speak.
            PrimaryButton("存成音频文件", enabled = ready.value, secondary = true) {
                val engine = tts.value ?: return@PrimaryButton
                // The millisecond timestamp keeps each export in its own file, so a pending share
                // never reads a file being overwritten.
                val out = Exporter.tempFile(ctx, "tts_" + System.currentTimeMillis() + ".wav")
                runCatching {
                    val params = Bundle().apply {
                        putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "calnenor-export")
                        putFloat("rate", rate.floatValue)
                    }
                    // Rate and pitch are set on the shared engine, so they stay in effect until
                    // the next tap changes them.
                    engine.setSpeechRate(rate.floatValue)
                    engine.setPitch(pitch.floatValue)
                    // This call only queues the work; the file is written in the background, and
                    // success here does not mean the file is complete.
                    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        // scope.launch runs the share in the composable's scope, so it is dropped
                        // if the screen has left before onDone arrives.
                        override fun onDone(utteranceId: String?) {
                            // Only the export's utterance id triggers sharing. speak uses a
                            // different id, so its completion is ignored here.
                            if (utteranceId != "calnenor-export") return
                            // 引擎写完文件后，再去交给分享
                            scope.launch { Exporter.shareFile(ctx, out, "audio/wav") }
                        }
                        // onError(String) is still abstract in UtteranceProgressListener, so it
                        // must be overridden. A failed export here produces no share and no
                        // message change.
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {}
                    })
                    // The listener is set before synthesizeToFile, so the done callback cannot
                    // arrive before a listener is in place.
                    engine.synthesizeToFile(text.value, params, out, "calnenor-export")
                    // This message appears as soon as the request is queued. The share happens
                    // separately when onDone fires.
                    msg.value = "已交给引擎写文件，稍等一两秒看下面的提示"
                }.onFailure { msg.value = "导出不支持：" + it.message }
            }
            // msg and the help box can show together, because the help box depends only on ready.
            if (msg.value.isNotEmpty()) ResultBox(text = msg.value)
            if (!ready.value) {
                // This box also shows while the engine is still initializing, since ready starts
                // false.
                ResultBox(text = "系统 TTS 由 ROM 自带的语音引擎提供。缺中文包时去「设置 → 无障碍 → 文字转语音」下载；有的精简 ROM 干脆没有这个服务，这里就只保留能读英文的状态。")
            }
        }
}
