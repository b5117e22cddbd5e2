/*
 * Polls once per second with no exit condition, copying exact-alarm and notification permission
 * into two states. It stops only when the calling coroutine is cancelled at delay.
 */
package com.calnenor.toolbox.tools.system

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 提醒页权限轮询：每秒刷新精确闹钟与通知权限状态 */
internal suspend fun watchReminderPermissions(
    am: AlarmManager,
    exactAllowed: MutableState<Boolean>,
    context: Context,
    canNotify: MutableState<Boolean>,
) {
    while (true) {
        val exactGranted = SystemTools2.canScheduleExact(am)
        exactAllowed.value = exactGranted
        // A missing NotificationManager or any thrown exception is treated as notifications
        // disabled.
        val notifOk = runCatching {
            (context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled())
                ?: false
        }.getOrDefault(false)
        canNotify.value = notifOk
        delay(1_000L)
    }
}
