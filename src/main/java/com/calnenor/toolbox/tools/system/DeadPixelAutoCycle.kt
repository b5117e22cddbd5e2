/*
 * Moves to the next pattern every two seconds while both auto and immersive flags are true,
 * wrapping to the first.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun deadPixelAutoCycle(
  total: Int,
  auto: MutableState<Boolean>,
  immersive: MutableState<Boolean>,
  idx: MutableIntState
) {
  while (SystemTools2.isAuto(auto) && SystemTools2.isImmersive(immersive)) {
    delay(2000)
    // With total 5, index 4 becomes 0.
    SystemTools2.setIdx(idx, (SystemTools2.getIdx(idx) + 1) % total)
  }
}
