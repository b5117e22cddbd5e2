/*
 * Draws a scrolling strip of microphone-level bars so the user can see whether sound reaches the
 * mic. The start button creates and starts a MediaRecorder into rec and flips running. A
 * LaunchedEffect keyed on running then samples SystemTools.amplitude every 60 ms into bars, which
 * the Canvas draws. Permission is re-checked on every resume, and the recorder is released when
 * the panel leaves composition.
 */
package com.calnenor.toolbox.tools.system

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.delay

/** 麦克风测试：对着手机说话，看电平条动不动。 */
@Composable
internal fun MicTestPanel() {
    val ctx = LocalContext.current
    val bars = remember { mutableStateListOf<Float>() }
    var running by remember { mutableStateOf(false) }
    // Null while stopped. On start it is set to the new recorder even if starting failed, and it
    // is cleared after stop.
    var rec: MediaRecorder? by remember { mutableStateOf(null) }
    var hasPerm by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Removing the observer on dispose keeps a replaced lifecycle owner from calling back into a
    // panel that has left composition.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) hasPerm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Keyed on Unit, so release runs only when the panel leaves composition. This covers a
    // recorder left running when the user navigates away, and any throw is swallowed.
    androidx.compose.runtime.DisposableEffect(Unit) { onDispose { runCatching { rec?.release() } } }
    LaunchedEffect(running) {
        // The loop is keyed on running, so turning it off cancels it. Turning it back on starts a
        // fresh loop.
        while (running) {
            // Divides by 32768, the 16-bit peak amplitude, to get 0..1, and clamps so a larger
            // reading still draws a full bar. Example: 16384 gives 0.5.
            val level = (SystemTools.amplitude(rec) / 32768f).coerceIn(0f, 1f)
            // Keeps at most 36 bars, matching the 36 canvas slots, by dropping the oldest before
            // adding. At one bar every 60 ms, the strip covers about 2.2 seconds.
            if (bars.size >= 36) bars.removeAt(0)
            bars.add(level)
            // delay is also a suspension point where cancellation is checked, so turning running
            // off stops the loop at its next wait.
            delay(60)
        }
    }
    Column {
        // The grant is re-checked on each resume, so closing the permission dialog shows the meter.
        if (!hasPerm) {
            // The request result is not read here; hasPerm updates through the resume observer
            // when the dialog closes.
            PrimaryButton("允许使用麦克风", onClick = { (ctx as? Activity)?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 43) })
        } else {
            Canvas(Modifier.fillMaxWidth().height(130.dp).background(tokens().card)) {
                // Each bar gets 1/36 of the width, inset by 2 px per side. A bar of level v rises
                // from the bottom to v of the height.
                val w = size.width / 36
                // Example: with a width of 360 px, w is 10, so bar 3 starts at x = 32 and is 6 px
                // wide, and a level of 0.25 fills the bottom quarter of the height. bars is not
                // cleared on stop, so the last strip stays drawn until a new run pushes it out.
                bars.forEachIndexed { i, v ->
                    drawRoundRect(AppleColors.blue, topLeft = Offset(i * w + 2f, size.height * (1 - v)), size = Size(w - 4f, size.height * v), cornerRadius = androidx.compose.ui.geometry.CornerRadius(4f))
                }
            }
            Spacer(Modifier.height(10.dp))
            // Recorder setup failures are swallowed, so a recorder that never started stays in rec
            // and the bars stay at the bottom. Stop and release are wrapped separately so that a
            // failed stop still releases.
            PrimaryButton(if (running) "停止" else "开始", onClick = {
                running = !running
                if (running) { val recorder = SystemTools.newRecorder(); runCatching { with(recorder) { setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION); prepare(); start() } }; rec = recorder } else { runCatching { rec?.stop() }; runCatching { rec?.release() }; rec = null }
            })
            ResultBox("对着手机说话，条子应该跟着动；一直贴底说明麦克风没被收到，检查权限或换个录音源。")
        }
    }
}
