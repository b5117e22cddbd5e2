/*
 * Stores the notification check result in shared Boolean state for the caller to read.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat

/** 读取通知是否开启；查询失败时当作开启 */
class StopwatchNotifyCheck(
    private val ctx: Context,
    private val canNotifyState: MutableState<Boolean>,
) {
    suspend fun run() {
        val enabled = runCatching {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }.getOrDefault(true)
        // The state is set once per call, so later changes in system settings appear only after
        // run is called again.
        canNotifyState.value = enabled
    }
}
