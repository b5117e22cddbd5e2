/*
 * Ends microphone work when a composable's effect is disposed by clearing the shared running flag,
 * closing the reader and stopping tone playback.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.MicReader
import com.calnenor.toolbox.media.TonePlayer

// 离开页面：关麦 + 停基音
internal class MicDisposable(
    private val reader: MicReader,
    private val running: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        setRunning(running, false)
        reader.close()
        TonePlayer.stop()
    }
}

/**
 * Writing this Compose state recomposes every composable that reads running.
 */
internal fun setRunning(running: MutableState<Boolean>, on: Boolean) { running.value = on }
