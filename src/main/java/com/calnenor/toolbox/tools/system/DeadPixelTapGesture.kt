/*
 * Handles one gesture: it waits for a press, then reads events until every pointer is up, noting
 * whether two were ever down together.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.deadPixelTapGesture(
  total: Int,
  immersive: MutableState<Boolean>,
  idx: MutableIntState
) {
  // With requireUnconsumed set to false, a press that another handler has already consumed still
  // starts the gesture.
  awaitFirstDown(requireUnconsumed = false)
  var multiTouch = false
  while (true) {
    val event = awaitPointerEvent()
    if (event.changes.count { it.pressed } >= 2) multiTouch = true
    // Lifting one of two fingers does not end the loop.
    if (event.changes.all { !it.pressed }) break
  }
  // A gesture with two or more fingers leaves immersive mode; a single tap advances
  if (multiTouch) SystemTools2.setImmersive(immersive, false)
  else SystemTools2.setIdx(idx, (SystemTools2.getIdx(idx) + 1) % total)
}
