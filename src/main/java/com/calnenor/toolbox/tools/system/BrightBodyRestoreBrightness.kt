/*
 * Disposal result for a Compose DisposableEffect that sets the window's brightness back to the
 * captured value, skipping a null window and ignoring exceptions.
 */
package com.calnenor.toolbox.tools.system

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class BrightBodyRestoreBrightness(
  private val scope: DisposableEffectScope,
  private val window: Window?,
  private val original: Float
) : DisposableEffectResult {
  override fun dispose() {
    runCatching {
      if (window != null) {
        val p = window.attributes
        p.screenBrightness = original
        // Assigning the params back makes the window apply the value.
        window.attributes = p
      }
    }
  }
}
