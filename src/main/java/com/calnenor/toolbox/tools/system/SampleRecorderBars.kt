/*
 * While the running flag stays set, reads the shared recorder's amplitude every 80 ms and appends
 * it to a rolling list of bar heights.
 */
package com.calnenor.toolbox.tools.system

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

internal suspend fun sampleRecorderBars(
    bars: SnapshotStateList<Float>,
    running: MutableState<Boolean>,
    rec: MutableState<MediaRecorder?>,
) {
    while (running.value) {
        // Sampling also stops once the recorder reference is cleared.
        val r = rec.value ?: break
        val amp = runCatching { r.maxAmplitude }.getOrDefault(0)
        // 读不到振幅时按 0 算，换算成 0.03..1 的柱高，只保留最近 36 根。
        bars.add((amp / 9000f).coerceIn(0.03f, 1f))
        while (bars.size > 36) bars.removeAt(0)
        delay(80)
    }
}
