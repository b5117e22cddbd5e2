/*
 * Hands a ClickPlayer to Compose as a disposable-effect result and calls release on it when the
 * effect is disposed.
 */
package com.calnenor.toolbox.tools.play

import androidx.compose.runtime.DisposableEffectResult

import com.calnenor.toolbox.tools.play.FunTools2.ClickPlayer

/** 离开时释放播放器。 */
internal class PlayerDisposeEffect(private val player: ClickPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
