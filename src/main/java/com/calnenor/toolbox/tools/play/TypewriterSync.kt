/*
 * Pushes the typewriter page's sound kind and gain from Compose state into a ClickPlayer. It also
 * wraps each piece of that page's state in a plain getter and setter pair.
 */
package com.calnenor.toolbox.tools.play

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Reads the current kind and gain once and assigns them to the player, so later state changes
 * reach the player only when this runs again.
 */
internal fun syncTypewriterPlayer(player: FunTools2.ClickPlayer, kind: MutableIntState, gain: MutableFloatState) {
    player.kind = typewriterKind(kind)
    player.gain = typewriterGain(gain)
}

// 打字机页各状态的读写。
internal fun typewriterKind(kind: MutableIntState) = kind.intValue
/**
 * These setters store the given value as is, with no clamping or checking.
 */
internal fun setTypewriterKind(kind: MutableIntState, value: Int) { kind.intValue = value }
internal fun typewriterGain(gain: MutableFloatState) = gain.floatValue
internal fun setTypewriterGain(gain: MutableFloatState, value: Float) { gain.floatValue = value }
internal fun typewriterText(text: MutableState<String>) = text.value
internal fun setTypewriterText(text: MutableState<String>, value: String) { text.value = value }
internal fun typewriterLastLen(len: MutableIntState) = len.intValue
internal fun setTypewriterLastLen(len: MutableIntState, value: Int) { len.intValue = value }
internal fun typewriterTaps(taps: MutableIntState) = taps.intValue
internal fun setTypewriterTaps(taps: MutableIntState, value: Int) { taps.intValue = value }
