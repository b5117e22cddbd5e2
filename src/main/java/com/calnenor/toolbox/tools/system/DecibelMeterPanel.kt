/*
 * Measures microphone level once the record-audio permission is held. Permission state is read at
 * start and refreshed on every resume by a lifecycle observer. Once it is granted, the measuring
 * card and the live reading replace the request button. The running flag, the recorder holder and
 * the level states are created here and handed as holders to RecorderGroupContent, the sampling
 * loop and the release effect, so all three work on the same values.
 */
package com.calnenor.toolbox.tools.system

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox

/** 麦克风电平测试：未授权时先申请录音权限，授权后显示测量卡片和结果。 */
@Composable internal fun DecibelMeterPanel() {
    val context = LocalContext.current
    val db = remember { mutableFloatStateOf(0f) }
    val peak = remember { mutableFloatStateOf(0f) }
    val running = remember { mutableStateOf(false) }
    // Holds the recorder so the sampling loop and the release effect reach the same instance; it
    // starts null.
    val rec = remember { mutableStateOf<MediaRecorder?>(null) }
    // Counts permission requests made from this panel; only whether it is above zero is used.
    val asked = remember { mutableIntStateOf(0) }
    // Re-checked whenever the screen resumes (the system permission dialog resumes it on close),
    // so the panel switches to the measuring card right after the user grants the permission.
    val grantedState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the context, so a new owner gets a new observer and the old one is
    // removed on dispose, never leaving two registered.
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                grantedState.value = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // granted is a plain snapshot taken on each recomposition, so the branch below follows
    // grantedState.
    val granted = grantedState.value
    // Keyed on Unit so the recorder is released only when the panel leaves composition, not when
    // running toggles.
    DisposableEffect(Unit) { RecorderReleaseEffect(this, rec) }

    // Restarts whenever running flips; the sampler is handed the state holders rather than
    // snapshot values so it sees later changes.
    LaunchedEffect(running.value) { recorderLevelLoop(running, rec, db, peak) }

    Column {
        if (!granted) {
            // Remembered per context so the button keeps one callback; the cast is skipped
            // silently when the context is not an Activity, though the ask counter still rises.
            val requestMic: () -> Unit = remember(context) {
                {
                    // The request result is not read here; the resume observer updates
                    // grantedState once the dialog closes.
                    asked.intValue++
                    (context as? Activity)?.requestPermissions(
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        42,
                    )
                }
            }
            PrimaryButton("允许使用麦克风", onClick = requestMic)
            Spacer(Modifier.height(8.dp))
            // The hint appears only after at least one request, so a first visit shows just the
            // button.
            if (asked.intValue > 0) {
                ResultBox("授权被拒的话，这一项就没法测。系统设置 → 应用 → 权限里也能手动开。")
            }
        } else {
            GroupCard { RecorderGroupContent(db, peak, running, rec) }
            // ResultText receives only the current db value, not peak.
            SystemTools.ResultText(db.floatValue)
        }
    }
}
