/*
 * Lists pending reminders as tappable rows. Tapping a row cancels its schedule by code, drops it
 * from the shared list and reports the result through msg.
 */
package com.calnenor.toolbox.tools.system

import android.app.AlarmManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

/**
 * 我的提醒列表；点「取消」同时移除通知排期。
 */
class ReminderListContent(
    private val pending: SnapshotStateList<SystemTools2.Reminder>,
    private val ctx: Context,
    private val am: AlarmManager,
    private val msg: MutableState<String>,
) {
    @Composable
    fun ColumnScope.invoke() {
        // With no reminders this placeholder is the only row, because the loop below then draws
        // nothing.
        if (pending.isEmpty()) {
            SettingRow(
                title = "还没有提醒",
                sub = "上面定一条就会出现在这里",
                mark = "醒", tint = AppleColors.orange,
                showDivider = false,
            )
        }
        // Iterating a copy keeps the indices and lastIndex fixed for this composition, while
        // onClick later removes the reminder from the live pending list.
        val rows = pending.toList()
        rows.forEachIndexed { i, r ->
            SettingRow(
                title = r.title,
                sub = "${SystemTools2.stamp(r.atMillis)}　" +
                    (if (r.exact) "精确" else "窗口") +
                    "　还剩 ${SystemTools2.leftSeconds(r.atMillis)}",
                mark = "醒", tint = AppleColors.orange,
                value = "取消",
                onClick = {
                    SystemTools2.cancelReminder(ctx, am, r.code)
                    pending.remove(r)
                    msg.value = "已取消「${r.title}」。"
                },
                showDivider = i != rows.lastIndex,
            )
        }
    }
}
