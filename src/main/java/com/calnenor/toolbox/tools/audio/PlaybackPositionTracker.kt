package com.calnenor.toolbox.tools.audio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Polls the current player's position while playback is active.
internal suspend fun trackPlaybackPosition(playing: MutableState<Boolean>, pos: MutableState<Long>) {
    while (playing.value) {
        // Position reads are wrapped so a player that has gone bad skips this tick instead of
        // ending the loop.
        AudioTools.PlayerHolder.current?.let { pl -> runCatching { pos.value = pl.currentPosition.toLong() } }
        // Polls about three times a second until playing turns false.
        delay(300)
    }
}
