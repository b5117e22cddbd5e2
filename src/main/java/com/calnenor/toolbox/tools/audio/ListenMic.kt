/*
 * Runs a microphone tuner: the composable keeps state for level, clarity, frequency, note name and
 * cent offset, and listenMic fills it from a MicReader. Pressing start opens the reader and sets
 * running, which relaunches the LaunchedEffect so the loop reads, turns frequency into a note
 * against the current A4 value, and pauses. Stopping clears running and closes the reader; a
 * second button plays a tone at A4.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton

import com.calnenor.toolbox.media.MicReader
import com.calnenor.toolbox.media.TonePlayer
import com.calnenor.toolbox.ui.ResultBox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 持续读取麦克风并更新 UI 状态：分贝、清晰度、频率和音名。 */
internal suspend fun listenMic(
    reader: MicReader,
    running: MutableState<Boolean>,
    err: MutableState<String>,
    db: MutableFloatState,
    clarity: MutableFloatState,
    freq: MutableFloatState,
    a4: MutableFloatState,
    note: MutableState<String>,
    cents: MutableFloatState,
) {
    // Clearing running ends the loop at this check; a LaunchedEffect key change also cancels it,
    // at the latest at the delay.
    while (running.value) {
        val f = reader.readOnce()
        // A null frame stops listening and leaves the message in err for the UI.
        if (f == null) {
            err.value = "读不到麦克风，检查权限或被别的 App 占用了"
            break
        }
        db.floatValue = f.rmsDb.toFloat()
        clarity.floatValue = f.clarity.toFloat()
        freq.floatValue = f.freq.toFloat()
        // a4 is read on each pass, so a new reference applies from the next frame.
        val n = reader.noteOf(f.freq, a4.floatValue.toDouble())
        if (n == null) {
            // Cents go to zero so no stale offset from an earlier note is shown.
            note.value = "听不出音高"
            cents.floatValue = 0f
        } else {
            note.value = n.name
            cents.floatValue = n.cents.toFloat()
        }
        delay(120)
    }
}

/** 钢琴调音：先过麦克风授权，再持续听音高。 */
@Composable
internal fun TunerTool() = AudioTools3.MicGate { granted, request ->
    val scope = rememberCoroutineScope()
    val reader = remember { MicReader() }
    val running = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val db = remember { mutableFloatStateOf(-120f) }
    val clarity = remember { mutableFloatStateOf(0f) }
    val freq = remember { mutableFloatStateOf(0f) }
    val a4 = remember { mutableFloatStateOf(440f) }
    val note = remember { mutableStateOf("—") }
    val cents = remember { mutableFloatStateOf(0f) }
    DisposableEffect(Unit) { MicDisposable(reader, running) }
    // Switching running to true starts a fresh loop; switching it to false cancels that loop, and
    // the relaunched call exits at once.
    LaunchedEffect(running.value) { listenMic(reader, running, err, db, clarity, freq, a4, note, cents) }
    Column {
        GroupCard {
            if (!granted) MicPermissionRow()
            TunerReadout(note, cents, freq, db, clarity, a4)
        }
        PrimaryButton(if (running.value) "停止" else "开始听") {
            err.value = ""
            // Order matters: a running tuner is stopped first, permission is asked before any
            // open, and running is set only once open succeeds.
            when {
                running.value -> { setRunning(running, false); reader.close() }
                !granted -> request()
                !reader.open() -> err.value = "打不开麦克风"
                else -> setRunning(running, true)
            }
        }
        Spacer(Modifier.height(8.dp))
        // blip blocks its thread until the tone ends, so it runs off the main thread.
        PrimaryButton("听 A4", secondary = true) {
            scope.launch(Dispatchers.IO) { TonePlayer.blip(a4.floatValue.toDouble(), 700, 0.3f) }
        }
        if (err.value.isNotEmpty()) ResultBox(err.value)
    }
}

