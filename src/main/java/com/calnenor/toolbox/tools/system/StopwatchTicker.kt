/*
 * Keeps the stopwatch reading current by polling a monotonic clock against a shared start base.
 */
package com.calnenor.toolbox.tools.system

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * 运行时每 50ms 用 elapsedRealtime 刷新秒表读数，只在 mode 为 0 时更新。
 */
class StopwatchTicker(
    private val running: MutableState<Boolean>,
    private val mode: MutableIntState,
    private val base: MutableLongState,
    private val elapsed: MutableLongState,
) {
    suspend fun run() {
        // The loop stops within about one 50ms tick of running becoming false.
        while (running.value) {
            delay(50)
            // The elapsed value comes from base each time and is never summed from ticks, so late
            // ticks cannot drift. For example, base 10000 and a clock of 12500 give 2500.
            if (mode.intValue == 0) elapsed.longValue = SystemClock.elapsedRealtime() - base.longValue
        }
    }
}
