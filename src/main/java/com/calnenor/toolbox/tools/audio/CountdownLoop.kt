/*
 * Counts the sleep timer down once per second while playing, fading gain linearly over the last 20
 * seconds, then stops the player and clears the playing flag at zero.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.TonePlayer
import kotlinx.coroutines.delay

internal suspend fun countdownLoop(
    playing: MutableState<Boolean>,
    leftSec: MutableIntState,
    gain: MutableFloatState,
) {
    while (playing.value && leftSec.intValue > 0) {
        delay(1000)
        leftSec.intValue -= 1
        // 最后 20 秒线性淡出
        if (leftSec.intValue <= 20) {
            // With 10 seconds left the applied gain is gain × 0.5.
            TonePlayer.flags()?.gain = gain.floatValue * (leftSec.intValue / 20f)
        }
        if (leftSec.intValue == 0) {
            TonePlayer.stop()
            playing.value = false
        }
    }
}
