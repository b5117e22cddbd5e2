/*
 * Polls the recorder's peak amplitude every 150 ms while running, converts it to a decibel-like
 * level, and keeps the highest level seen.
 */
package com.calnenor.toolbox.tools.system

import android.media.MediaRecorder
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.math.ln
import kotlin.math.max

internal suspend fun recorderLevelLoop(
    running: MutableState<Boolean>,
    rec: MutableState<MediaRecorder?>,
    db: MutableFloatState,
    peak: MutableFloatState
) {
    while (running.value) {
        // The loop also ends once the recorder is cleared.
        val r = rec.value ?: break
        // A failed read counts as 0, which becomes 1 and then clamps to 0 dB. An amplitude of 1000
        // gives 20·3−6 = 54.
        val amp = runCatching { r.maxAmplitude }.getOrDefault(0)
        // Rough level estimate from the recorder's peak amplitude, clamped to 0..120
        val v = (20 * ln(max(1.0, amp.toDouble())) / ln(10.0) - 6).toFloat().coerceIn(0f, 120f)
        db.floatValue = v
        // The peak only ever rises here.
        peak.floatValue = max(peak.floatValue, v)
        delay(150)
    }
}
