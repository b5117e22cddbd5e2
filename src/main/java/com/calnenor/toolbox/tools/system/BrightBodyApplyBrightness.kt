/*
 * Sets the activity window's screen brightness from the stored level, and writes a note into the
 * given state if there is no window or the update throws.
 */
package com.calnenor.toolbox.tools.system

import android.app.Activity
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun brightBodyApplyBrightness(
  activity: Activity?,
  note: MutableState<String>,
  level: MutableFloatState
) {
  val w = activity?.window
  if (w == null) {
    SystemTools2.setBrightNote(note, "拿不到 Activity 窗口，改不动亮度，只能看下面的灰阶。")
    return
  }
  runCatching {
    val p = w.attributes
    // Clamping turns a level of 0 into 0.02 and 1.3 into 1.
    p.screenBrightness = SystemTools2.getBrightLevel(level).coerceIn(0.02f, 1f)
    w.attributes = p
  }.onFailure { e ->
    SystemTools2.setBrightNote(note, "设置窗口亮度失败：${e.message}")
  }
}
