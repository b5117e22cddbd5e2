package com.calnenor.toolbox.tools.audio

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.MicReader

import kotlinx.coroutines.delay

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
    while (running.value) {
        val f = reader.readOnce()
        // A null frame ends the loop for good and leaves the error text set; running stays true,
        // so the caller must restart.
        if (f == null) {
            err.value = "读不到麦克风，检查权限或被别的 App 占用了"
            break
        }
        db.floatValue = f.rmsDb.toFloat()
        clarity.floatValue = f.clarity.toFloat()
        freq.floatValue = f.freq.toFloat()
        // The frequency is always published, even when no note matches.
        val n = reader.noteOf(f.freq, a4.floatValue)
        if (n == null) {
            // Cents reset to zero so no stale offset remains.
            note.value = "听不出音高"
            cents.floatValue = 0f
        } else {
            note.value = n.name
            cents.floatValue = n.cents.toFloat()
        }
        // Pauses about 120 ms per reading.
        delay(120)
    }
}
