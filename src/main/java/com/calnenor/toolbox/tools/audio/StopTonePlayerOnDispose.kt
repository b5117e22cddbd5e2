/*
 * Stops the tone player when the disposable effect returning this result leaves composition.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.runtime.DisposableEffectResult
import com.calnenor.toolbox.media.TonePlayer

// —— 页面关闭一律停止播放 ——
internal class StopTonePlayerOnDispose : DisposableEffectResult {
    override fun dispose() {
        TonePlayer.stop()
    }
}
