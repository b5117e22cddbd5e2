/*
 * Moves the stripe phase forward by 0.02 every 40 ms while immersive mode is on and the stripe
 * pattern is the one shown.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun deadPixelStripeAnimation(
  stripeIdx: Int,
  immersive: MutableState<Boolean>,
  idx: MutableIntState,
  phase: MutableFloatState
) {
  while (SystemTools2.isImmersive(immersive) && SystemTools2.getIdx(idx) == stripeIdx) {
    // The modulo keeps phase in [0, 1), so 0.99 becomes about 0.01.
    SystemTools2.setPhase(phase, (SystemTools2.getPhase(phase) + 0.02f) % 1f)
    delay(40)
  }
}
