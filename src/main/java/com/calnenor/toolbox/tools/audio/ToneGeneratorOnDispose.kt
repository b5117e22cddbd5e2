/*
 * Implements DisposableEffectResult directly, so an effect block can return it in place of an
 * onDispose lambda. Its dispose stops the shared TonePlayer.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.runtime.DisposableEffectResult

import com.calnenor.toolbox.media.TonePlayer

/**
 * Stops the tone when the effect leaves composition, so it doesn't outlive the screen.
 */
internal class ToneGeneratorOnDispose : DisposableEffectResult {
    override fun dispose() {
        TonePlayer.stop()
    }
}
