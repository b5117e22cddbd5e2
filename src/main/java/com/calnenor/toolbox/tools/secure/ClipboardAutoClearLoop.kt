/*
 * Clears the clipboard every interval and updates times, lastClear and clip each time; the first
 * clear waits one full interval, and only cancelling the coroutine ends the loop.
 */
package com.calnenor.toolbox.tools.secure

import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clipboardAutoClearLoop(
    cm: ClipboardManager,
    secs: MutableState<String>,
    times: MutableState<Int>,
    lastClear: MutableState<String>,
    clip: MutableState<String>,
) {
    // Non-digits are dropped, so "9s" gives 9, "2" is raised to 5, and empty or Int-overflowing
    // text falls back to 60.
    val s = secs.value.filter { it.isDigit() }.toIntOrNull()?.coerceIn(5, 600) ?: 60
    delay(s * 1000L)
    while (true) {
        SecureTools2.clearClip(cm)
        times.value += 1
        lastClear.value = SecureTools2.nowLabel()
        clip.value = ""
        delay(s * 1000L)
    }
}
