/*
 * The run method suspends the calling coroutine and returns once Countdown.load completes.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import com.calnenor.toolbox.system.Countdown

/** 秒表页启动时载入倒计时 */
class StopwatchCountdownLoad(private val ctx: Context) {
    suspend fun run() {
        Countdown.load(ctx)
    }
}
