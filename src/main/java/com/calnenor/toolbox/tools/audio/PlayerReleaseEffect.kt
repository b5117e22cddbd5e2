/*
 * Releases the shared PlayerHolder player when the owning DisposableEffect is disposed.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.runtime.DisposableEffectResult
import com.calnenor.toolbox.tools.audio.AudioTools.PlayerHolder

/** 离开播放页释放播放器。 */
class PlayerReleaseEffect : DisposableEffectResult {
    override fun dispose() { PlayerHolder.release() }
}
