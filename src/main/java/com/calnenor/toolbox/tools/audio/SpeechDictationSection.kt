/*
 * Runs one speech recognition session at a time through the platform SpeechRecognizer and shows
 * its live and final text. Remembered state drives the UI: listening switches the button between
 * start and cancel, partial feeds the live box, result feeds the card and the copy button, and err
 * collects failures. Each start destroys any previous recognizer and builds a new one with a
 * listener that writes this state. It stores the new recognizer in rec, then calls startListening.
 * Cancel and disposal both reach the instance through rec.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.copyText

// Speech-to-text section; hasMic tells whether RECORD_AUDIO is granted, ask requests it
@Composable
fun SpeechDictationSection(hasMic: Boolean, ask: () -> Unit) {
    val context = LocalContext.current
    // Availability is checked once, when the section first composes, and is not re-checked later.
    var available by remember { mutableStateOf(SpeechRecognizer.isRecognitionAvailable(context)) }
    // listening alone decides the button's label and action. A session that never becomes ready
    // can therefore be started again with the same button.
    var listening by remember { mutableStateOf(false) }
    var partial by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    // err is cleared only when a new session starts, so a failure stays visible through a cancel.
    var err by remember { mutableStateOf("") }
    // rec is replaced on each start and never reset to null. After a cancel it still points at the
    // cancelled instance, which the next start destroys.
    val rec = remember { mutableStateOf<SpeechRecognizer?>(null) }

    // Release the recognizer when the section leaves the composition
    DisposableEffect(Unit) {
        // runCatching keeps a destroy that throws from breaking disposal. When rec is still null
        // because dictation never started, there is nothing to release.
        onDispose { runCatching { rec.value?.destroy() } }
    }

    Column {
        // When available is false, the explanation box replaces the whole section. No button is
        // shown, so nothing below can create a recognizer.
        if (!available) {
            ResultBox("\u8fd9\u53f0\u673a\u5668\u6ca1\u6709\u53ef\u7528\u7684\u8bed\u97f3\u8bc6\u522b\u670d\u52a1\u3002\nAndroid \u7684\u542c\u5199\u4f9d\u8d56\u7cfb\u7edf RecognizerService\uff0c\u56fd\u4ea7\u7cbe\u7b80 ROM \u5e38\u5e38\u4e0d\u5e26\uff0c\u9700\u8981\u5728\u300c\u8bbe\u7f6e \u2192 \u8bed\u97f3\u8f93\u5165\u300d\u91cc\u88c5\u5f15\u64ce\uff0c\u6216\u8005\u6362\u4e00\u53f0\u6709 Google/\u5382\u5546\u8bed\u97f3\u7684\u8bbe\u5907\u3002")
        } else {
            GroupCard {
                Text(if (listening) "\u6b63\u5728\u542c\u2026" else "\u5f85\u547d")
                if (result.isNotBlank()) Text(result)
            }
            // The live box shows only while partial text exists. onResults and a new start clear
            // it, but cancel leaves the last partial text on screen.
            if (partial.isNotBlank()) {
                ResultBox("\u5b9e\u65f6\uff1a$partial")
            }
            // Without the grant only the request button appears, so dictation cannot start while
            // the permission is missing.
            if (!hasMic) {
                PrimaryButton("\u53bb\u6388\u6743", onClick = { ask() })
            } else {
                PrimaryButton(
                    if (listening) "\u53d6\u6d88" else "\u5f00\u59cb\u542c\u5199",
                    onClick = {
                        if (listening) {
                            // Cancelling discards the session without delivering results.
                            // listening is reset here because no callback is relied on to do it.
                            runCatching { rec.value?.cancel() }
                            listening = false
                        } else {
                            // All earlier output is cleared before a new session, so text from a
                            // previous run never mixes with this one.
                            err = ""
                            result = ""
                            partial = ""
                            // The previous recognizer, whether finished, cancelled or never
                            // started, is destroyed before its replacement is created. Only one
                            // instance from this section is ever alive.
                            runCatching { rec.value?.destroy() }
                            // SpeechRecognizer must be created and driven from the main thread,
                            // and the click handler runs there.
                            val r = SpeechRecognizer.createSpeechRecognizer(context)
                            r.setRecognitionListener(object : RecognitionListener {
                                override fun onReadyForSpeech(params: Bundle?) {
                                    // listening only turns true once the service reports it is
                                    // ready. A start that fails or errors before that point leaves
                                    // the button in its start state.
                                    listening = true
                                }

                                // Speech start and end, RMS levels, raw audio and events play no
                                // part in this UI. A session ends only through onResults, onError
                                // or the cancel branch.
                                override fun onBeginningOfSpeech() {}

                                override fun onRmsChanged(rmsdB: Float) {}

                                override fun onBufferReceived(buffer: ByteArray?) {}

                                override fun onEndOfSpeech() {}

                                // error is the raw SpeechRecognizer error code. It is shown as a
                                // number and not mapped to text.
                                override fun onError(error: Int) {
                                    err = "\u8bc6\u522b\u51fa\u9519\uff1a$error"
                                    // Resetting listening returns the button to its start state.
                                    // The next tap then runs the start branch, which destroys this
                                    // recognizer.
                                    listening = false
                                }

                                override fun onResults(results: Bundle?) {
                                    // This takes only the first hypothesis, matching
                                    // EXTRA_MAX_RESULTS of 1. A null bundle or an empty list gives
                                    // an empty string, so the result text and the copy button stay
                                    // hidden.
                                    result = results
                                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                                        ?.firstOrNull()
                                        .orEmpty()
                                    // The final result replaces the live partial text, so the
                                    // partial box is cleared along with the listening state.
                                    partial = ""
                                    listening = false
                                }

                                override fun onPartialResults(partialResults: Bundle?) {
                                    // Each call replaces partial with the first hypothesis of its
                                    // bundle. A null or empty bundle blanks the live box.
                                    partial = partialResults
                                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                                        ?.firstOrNull()
                                        .orEmpty()
                                }

                                override fun onEvent(eventType: Int, params: Bundle?) {}
                            })
                            // The recognizer is kept in rec so that both the cancel branch and
                            // onDispose reach the instance started here. It is not kept in a local
                            // variable, which a later recomposition would lose.
                            rec.value = r
                            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                // The language is fixed to zh-CN whatever the device locale is.
                                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                                // Partial results drive onPartialResults, which feeds the live
                                // partial box while the user speaks.
                                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                            }
                            // startListening can throw, for example when the service cannot be
                            // bound. The failure is shown as text instead of crashing the click
                            // handler.
                            runCatching { r.startListening(intent) }.onFailure {
                                // rec already holds the recognizer that failed to start, and the
                                // next start destroys it.
                                err = "\u8d77\u4e0d\u4e86\u8bc6\u522b\uff1a${it.message}"
                            }
                        }
                    }
                )
            }
            // The copy button appears only for a non-blank final result and copies exactly the
            // text shown in the card.
            if (result.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                PrimaryButton(
                    "\u590d\u5236\u8bc6\u522b\u7ed3\u679c",
                    secondary = true,
                    onClick = { copyText(context, result) }
                )
            }
            // err uses isNotEmpty, not isNotBlank, because every message set here is non-blank
            // text.
            if (err.isNotEmpty()) {
                ResultBox(err)
            }
        }
    }
}

/** 语音转文字：先过麦克风授权，再听写。 */
@Composable
internal fun SttTool() = AudioTools3.MicGate { granted, request -> SpeechDictationSection(granted, request) }
