package com.calnenor.toolbox.tools.play

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

/**
 * Copies the chosen sound kind and gain onto the player so clicks follow settings.
 */
internal fun syncTypewriterPlayer(player: FunTools2.ClickPlayer, kind: MutableIntState, gain: MutableFloatState) {
    player.kind = FunTools2.typewriterKind(kind)
    player.gain = FunTools2.typewriterGain(gain)
}
