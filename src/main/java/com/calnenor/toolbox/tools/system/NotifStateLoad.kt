/*
 * Reads the listener setting on the IO dispatcher and splits it into this app's entry and everyone
 * else's. It then writes the outcome into the states after withContext returns to the caller's
 * context.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读当前生效的 `Settings.Secure.enabled_notification_listeners`：里面是 `包名/类名` 用冒号串，
 * 以自己包名开头的算「自己」，其余当「别的 App」列出来。
 */
internal suspend fun loadNotifState(
    context: Context,
    selfState: MutableState<Boolean>,
    othersState: MutableState<List<String>>,
    errState: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // A null setting becomes an empty string, so both results come out empty instead of
            // failing.
            val raw = Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners",
            ) ?: ""
            // Entries without '/' are dropped. For example, "a.b/a.b.S:c.d/c.d.T" gives two
            // entries.
            val flat = raw.split(':').filter { it.contains('/') }
            val ownPkg = context.packageName
            // self and others use the same prefix test, so every entry lands in exactly one of
            // them.
            val self = flat.any { it.startsWith(ownPkg) }
            val others = flat.filterNot { it.startsWith(ownPkg) }
            self to others
        }
    }
    // On failure, selfState and othersState keep their previous values, and only errState changes.
    result.fold(
        onSuccess = { (self, others) ->
            selfState.value = self
            othersState.value = others
        },
        onFailure = { e ->
            errState.value =
                "读不到授权列表：${e.message ?: e.javaClass.simpleName}"
        },
    )
}
