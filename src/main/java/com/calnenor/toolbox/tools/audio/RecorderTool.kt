/*
 * Records microphone audio to an AAC file in an MPEG-4 container and, on stop, hands it to
 * AlbumSaver's saveToAlbum, writing the outcome as text. RecorderPanel keeps every value in
 * remembered holders and passes them to three helpers: a disposal helper for a recorder still
 * held, a polling loop for level and elapsed seconds, and a stop helper that releases the recorder
 * and exports. The start handler starts the recorder before storing it and setting recording, so
 * the loop and helpers never see an unstarted recorder.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.ResultBox
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Microphone recorder: level card, permission / start / stop-and-export button
// and a result message.
/** 录音机：先过麦克风授权。 */
@Composable
internal fun RecorderTool() = AudioTools3.MicGate { granted, request -> RecorderPanel(granted, request) }

@Composable
private fun RecorderPanel(hasMic: Boolean, ask: () -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // recording picks which button shows and keys the polling loop. It turns true only after
        // start() succeeds, and doStop sets it false as its first step.
        val recording = remember { mutableStateOf(false) }
        val elapsed = remember { mutableIntStateOf(0) }
        val level = remember { mutableFloatStateOf(0f) }
        val msg = remember { mutableStateOf("") }
        val file = remember { mutableStateOf<File?>(null) }
        // recorder is non-null only from a successful start until stop or disposal. Each cleanup
        // path takes it and then clears it, so the same instance is not stopped twice.
        val recorder = remember { mutableStateOf<MediaRecorder?>(null) }

        // Keyed on Unit, so disposal runs only when this composable leaves composition; the helper
        // receives the recorder holder for that cleanup.
        DisposableEffect(Unit) {
            RecorderDisposeHelper(this, recorder)
        }

        // Keyed on the recording flag, so the level and elapsed loop restarts on each start and
        // stop, and the previous loop is cancelled.
        LaunchedEffect(recording.value) {
            AudioLevelLoopHelper(recording, recorder, level, elapsed)
        }

        // Stop recording, then export in a coroutine.
        val doStop: () -> Unit = {
            recording.value = false
            scope.launch {
                StopAndExportHelper(recorder, level, file, msg, elapsed, context)
            }
        }

        Column(verticalArrangement = Arrangement.Top) {
            GroupCard {
                AudioLevelContent(level = level, elapsed = elapsed)
            }
            when {
                !hasMic -> PrimaryButton("去授权", onClick = ask)
                // MediaRecorder needs this order: audio source, then output format, then the
                // encoder and its settings, then the output file, then prepare and start. Here
                // that means AAC at 128000 bit/s and 44100 Hz.
                !recording.value -> PrimaryButton(
                    text = "开始录音",
                    onClick = {
                        msg.value = ""
                        val f = Exporter.tempFile(context, "rec_${System.currentTimeMillis()}.m4a")
                        file.value = f
                        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // From API 31 on, the recorder is built with the Context; older levels
                            // fall back to the deprecated no-argument constructor.
                            MediaRecorder(context)
                        } else {
                            @Suppress("DEPRECATION") MediaRecorder()
                        }
                        r.setAudioSource(MediaRecorder.AudioSource.MIC)
                        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        r.setAudioEncodingBitRate(128_000)
                        r.setAudioSamplingRate(44_100)
                        r.setOutputFile(f.absolutePath)
                        val failed = runCatching { r.prepare(); r.start() }.onFailure { msg.value = "录不起来：${it.message}" }.isFailure
                        if (failed) {
                            // A recorder that failed to prepare or start is released and never
                            // stored. recording therefore stays false and the error text stays on
                            // screen.
                            runCatching { r.release() }
                            return@PrimaryButton
                        }
                        recorder.value = r
                        elapsed.intValue = 0
                        recording.value = true
                    },
                )
                else -> PrimaryButton(text = "停止并导出", onClick = doStop)
            }
            // Cleared on each start, so an old result or error does not stay on screen.
            if (msg.value.isNotEmpty()) ResultBox(msg.value)
        }
}

// 离开页面：还在录就停掉并释放录音器。
private fun RecorderDisposeHelper(scope: DisposableEffectScope, recorder: MutableState<MediaRecorder?>) = scope.onDispose {
    // stop() throws when no valid audio was captured. stop and release are wrapped separately, so
    // release still runs after a failed stop.
    recorder.value?.let { r -> runCatching { r.stop() }; runCatching { r.release() } }
    recorder.value = null
}

// 录音中每 100 ms 取一次峰值电平（0..1），每满 10 次记一秒。
private suspend fun AudioLevelLoopHelper(
    recording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    level: MutableFloatState,
    elapsed: MutableIntState,
) {
    var ticks = 0
    while (recording.value) {
        // maxAmplitude is the peak since the previous read on a 16-bit scale, so dividing by 32767
        // maps it to 0..1, and a peak of 16384 gives about 0.5. A null recorder or a read that
        // throws gives 0.
        level.floatValue = (runCatching { recorder.value?.maxAmplitude ?: 0 }.getOrDefault(0) / 32767f).coerceIn(0f, 1f)
        delay(100)
        // Every tenth 100 ms tick adds one second, so after 25 ticks elapsed is 2. Time spent
        // reading the amplitude is not counted.
        if (++ticks % 10 == 0) elapsed.intValue += 1
    }
}

// 停止录音，把文件存进相册，结果写进 msg。
private suspend fun StopAndExportHelper(
    recorder: MutableState<MediaRecorder?>,
    level: MutableFloatState,
    file: MutableState<File?>,
    msg: MutableState<String>,
    elapsed: MutableIntState,
    context: Context,
) {
    val r = recorder.value
    // Clearing the holder before stop keeps the disposal helper from stopping this same instance
    // again.
    recorder.value = null
    level.floatValue = 0f
    // isSuccess is also true when r is null, because the null-safe call returns null without
    // throwing. The file checks below then decide.
    val stopped = runCatching { r?.stop() }.isSuccess
    runCatching { r?.release() }
    val f = file.value
    if (!stopped || f == null || f.length() == 0L) {
        msg.value = "录音太短或没录上，再试一次"
        return
    }
    val name = "糯叽_录音_${System.currentTimeMillis()}.m4a"
    // runCatching turns any exception from the save into the failure text. On success the message
    // joins duration, size and the save result, and an elapsed of 65 reaches TimeFormat.clock as
    // 65000 ms.
    msg.value = runCatching {
        coroutineScope { with(AlbumSaver(context, f, name)) { saveToAlbum() } }
    }.fold(
        { "已存进相册 · ${TimeFormat.clock(elapsed.intValue * 1000L)} · ${TimeFormat.bytes(f.length())}\n$it" },
        { it.message ?: "存进相册失败" },
    )
}

