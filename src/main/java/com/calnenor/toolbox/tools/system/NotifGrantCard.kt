/*
 * Draws two rows inside a grouped card. The first shows the listener-access flag read from
 * selfState. The second starts the system listener settings screen. selfState is only read here,
 * and errState is only written, when that screen cannot be started.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

/**
 * 通知使用权卡：显示本应用是否已授权，并提供跳转系统授权页的入口；
 * 跳转失败时写入错误提示。
 */
class NotifGrantCard(
    private val ctx: Context,
    private val selfState: MutableState<Boolean>,
    private val errState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(groupCard: ColumnScope) {
        // Reading selfState.value here makes the row recompose when the flag flips: a green 已授权
        // for true, a gray 未授权 for false.
        SettingRow(
            label = "通知使用权",
            sub = "读的是系统 Secure 设置里的 enabled_notification_listeners",
            value = if (selfState.value) "已授权" else "未授权",
            leadingIcon = "知",
            iconTint = if (selfState.value) AppleColors.green else AppleColors.gray,
        )

        // 点一下走系统页。`remember(groupCard, ctx){}` 免每次重组生一枚闭包
        val onOpen = remember(groupCard, ctx) {
            {
                // startActivity throws when no activity handles the action. runCatching turns that
                // into launched = false rather than letting the click crash.
                val launched = runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets this work when ctx is not an Activity, since
                    // starting from a non-Activity context without it throws.
                    ctx.startActivity(
                        Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }.isSuccess
                if (!launched) {
                    errState.value = "这台设备没有通知使用权设置页（或 ROM 改了名字）。"
                }
            }
        }
        // divider = false because this is the last row this card draws.
        SettingRow(
            label = "打开系统授权页",
            sub = "在列表里勾选某个监听服务才会放行",
            value = "›",
            leadingIcon = "设",
            iconTint = AppleColors.blue,
            divider = false,
            onClick = onOpen,
        )
    }
}
