/*
 * Renders one row showing the current and peak level readings, and toggles recording when tapped.
 * Starting builds a recorder, sets voice-recognition input, then prepares and starts it before
 * publishing it in rec. Stopping stops and releases the recorder, then clears rec. Levels are only
 * read from db and peak here; this code never writes them.
 */
package com.calnenor.toolbox.tools.system

import android.media.MediaRecorder
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
internal fun ColumnScope.RecorderGroupContent(
    db: MutableFloatState,
    peak: MutableFloatState,
    running: MutableState<Boolean>,
    rec: MutableState<MediaRecorder?>
) {
    SettingRow(
        title = "%.1f".format(db.floatValue) + " dB",
        subtitle = "峰值 ${"%.1f".format(peak.floatValue)} dB",
        value = if (running.value) "停止" else "开始",
        icon = "声",
        tint = AppleColors.teal,
        false,
        onClick = {
            running.value = !running.value
            if (running.value) {
                val r = SystemTools.newRecorder()
                // Setup errors are swallowed and do not stop r from being stored in rec.
                runCatching {
                    r.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    r.prepare()
                    r.start()
                }
                rec.value = r
            } else {
                // Stop and release are wrapped separately, so release still runs if stop throws.
                runCatching { rec.value?.stop() }
                runCatching { rec.value?.release() }
                rec.value = null
            }
        }
    )
}
