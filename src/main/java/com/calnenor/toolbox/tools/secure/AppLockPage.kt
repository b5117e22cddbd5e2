/*
 * Implements an in-app session lock page, plus the window secure-flag switch and usage-access
 * statistics. Lock state shared across the app lives in SecureTools2.LockGate: enabled, unlocked,
 * timeoutSec and backgroundAt. The page mirrors these into remembered states, and a LaunchedEffect
 * syncs them once. A lifecycle observer stamps the leave time on stop and re-locks on resume once
 * the timeout has passed. While locked, only the unlock form shows; otherwise the page offers
 * setting a passphrase, the secure-flag row, the usage-access rows and a jump to system settings.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.App
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox

@Composable
    internal fun AppLockPage() {
    val context = LocalContext.current
    val ready = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    val pass = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // Held as text for a numeric field. "60" only lasts until the LaunchedEffect replaces it with
    // LockGate.timeoutSec.
    val timeout = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("60") }
    // Decides whether the lock panel shows. It is written by the LaunchedEffect, by the resume
    // branch, and by both actions.
    val lockedNow = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    // Starts from App.flagSecure once. FlagSecureRow changes it from then on.
    val flag = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(App.flagSecure) }
    // Read once on first composition. It updates later only on resume.
    val granted = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(SecureTools2.usageAccessGranted(context)) }
    // Empty until the recent-apps button fills it. UsageStatsRows receives the same state object.
    val recents = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<List<kotlin.Pair<String, String>>>(emptyList()) }
    // Holds the last message from a recents read or a failed settings jump. An empty string hides
    // its box.
    val msg = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }

    // Keyed on Unit, so it runs once each time the page enters composition, not on recompositions.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        ready.value = true
        // Replaces the default "60" so the field shows the timeout actually in effect.
        timeout.value = SecureTools2.LockGate.timeoutSec.toString()
        // Locked only when the gate is enabled and not yet unlocked in this process.
        lockedNow.value = SecureTools2.LockGate.enabled && !SecureTools2.LockGate.unlocked
    }

    // 看自己前台状态：回到前台超时就要重新解锁。这里只能锁 App 自己的页面，外部 App 它不会替你挡。
    androidx.compose.runtime.DisposableEffect(Unit) {
        // If the context is not a LifecycleOwner, no observer is registered and the page never
        // re-locks on return.
        val owner = (context as? androidx.lifecycle.LifecycleOwner)
        // The observer reads LockGate each time it fires, so a lock set or updated by the action
        // below applies on the next resume without re-registering.
        val obs = androidx.lifecycle.LifecycleEventObserver { _, ev ->
            when (ev) {
                // The leave time is stamped on every stop, even when the gate is off.
                androidx.lifecycle.Lifecycle.Event.ON_STOP -> SecureTools2.LockGate.backgroundAt = System.currentTimeMillis()
                androidx.lifecycle.Lifecycle.Event.ON_RESUME -> {
                    // For example, a stop stamped at 1000 ms and a resume at 62000 ms gives away =
                    // 61000. That locks with a 60 s timeout but not with 90 s.
                    val away = System.currentTimeMillis() - SecureTools2.LockGate.backgroundAt
                    // The lock applies only if a stop has been recorded (backgroundAt > 0) and
                    // time away reaches the timeout. Seconds are widened to Long before
                    // multiplying, so 60 gives 60000 ms.
                    if (SecureTools2.LockGate.enabled && SecureTools2.LockGate.unlocked &&
                        SecureTools2.LockGate.backgroundAt > 0 && away >= SecureTools2.LockGate.timeoutSec * 1000L
                    ) { SecureTools2.LockGate.unlocked = false; lockedNow.value = true }
                    // The grant is re-read on every resume, since the user returns here from the
                    // system settings page.
                    granted.value = SecureTools2.usageAccessGranted(context)
                }
                else -> {}
            }
        }
        // A lifecycle replays events up to its current state to a new observer. If the owner is
        // already resumed, the ON_RESUME branch therefore runs once right away.
        owner?.lifecycle?.addObserver(obs)
        // Removal on dispose stops a page that has left composition from stamping times or
        // re-locking.
        onDispose { owner?.lifecycle?.removeObserver(obs) }
    }

    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
        // The lock panel stays hidden until the LaunchedEffect has run once and synced lockedNow
        // from LockGate.
        if (ready.value && SecureTools2.LockGate.enabled && lockedNow.value) {
            // The seconds in the subtitle come from LockGate.timeoutSec, not from the editable
            // field.
            SectionLabel("已锁定", "离开超过 ${SecureTools2.LockGate.timeoutSec} 秒")
            GroupCard { PassRow("需要输入的口令", pass) }
            // The button stays disabled while the field is empty, so LockGate.check is never
            // called with an empty pass.
            SecureTools2.Action("解锁", pass.value.isNotEmpty()) {
                runCatching {
                    // A wrong pass or a thrown verify leaves the page locked and keeps the typed
                    // text for another try.
                    if (SecureTools2.LockGate.check(pass.value)) { SecureTools2.LockGate.unlocked = true; lockedNow.value = false; pass.value = "" }
                }
            }
            // Ends the Column content, so the passphrase, secure-flag and usage-access sections
            // never compose while locked.
            return@Column
        }

        SectionLabel("会话口令", null)
        GroupCard {
            PassRow("新口令", pass)
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            // The entered text is still parsed with toIntOrNull on save, whatever the field
            // accepts.
            androidx.compose.foundation.layout.Column(Modifier.padding(12.dp)) { Field("离开多少秒之后要重输口令", timeout.value, { timeout.value = it }, numeric = true) }
        }
        // Needs a non-empty new passphrase, so the timeout cannot be changed on its own.
        SecureTools2.Action("开启 / 更新锁定", pass.value.isNotEmpty()) {
            runCatching {
                // An empty or non-numeric entry falls back to 60 seconds. The same value is both
                // stored and kept in memory.
                val t = timeout.value.toIntOrNull() ?: 60
                // The hash and store run before any flag changes, so a failing store leaves
                // enabled, unlocked and timeoutSec as they were.
                val cred = SecureTools2.LockGate.hash(pass.value.toCharArray())
                SecureTools2.LockGate.store(context, cred, t)
                // Setting unlocked together with enabled keeps the current session open right
                // after the lock is turned on.
                SecureTools2.LockGate.enabled = true
                SecureTools2.LockGate.unlocked = true
                SecureTools2.LockGate.timeoutSec = t
                lockedNow.value = false
                // Cleared only after every step above succeeded. If any step throws, runCatching
                // skips the rest and the typed pass stays.
                pass.value = ""
            }
        }

        // flag started from App.flagSecure. FlagSecureRow gets both the state and the context.
        GroupCard { FlagSecureRow(context, flag) }

        SectionLabel("使用情况访问权限", if (granted.value) "已授予" else "未授予")
        GroupCard { UsageStatsRows(context, granted, recents) }
        // The read button appears only once the grant has been seen, either on first composition
        // or on a resume.
        if (granted.value) {
            PrimaryButton("读最近 24 小时用过的应用") {
                // Each tap replaces any earlier list, and msg reports the new size.
                recents.value = SecureTools2.recentApps(context)
                msg.value = "读到了 ${recents.value.size} 条。这份列表是系统统计，本 App 只能看，不能拦。"
            }
        }
        PrimaryButton("打开系统「使用情况访问权限」设置页") {
            // NEW_TASK is added because the context may not be an Activity. A failure to open is
            // shown in msg.
            runCatching { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .exceptionOrNull()?.let { msg.value = "跳不过去：${it.message}" }
        }

        if (msg.value.isNotEmpty()) ResultBox(msg.value)

        ResultBox(
            "做不到的先说：Android 不允许普通 App 拦下别的 App 的启动，那要设备管理器或辅助功能；" +
            "PACKAGE_USAGE_STATS 也只给统计、不给拦截，授权之后本 App 依然锁不住微信或相册。\n" +
            "这条实现的是本 App 这侧的会话门槛（LifecycleEventObserver + 口令校验）与窗口 FLAG_SECURE。" +
            "口令摘要与超时存在 filesDir/applock/gate.bin，进程被杀后回来仍然要重新输。" +
            "门槛只管到这一页，整个 App 的外壳级拦截要接进 MainActivity 才生效，这里没有动它。"
        )
    }
}

/** 带标签的口令输入行，输入直接写回 [pass]。 */
@Composable
private fun ColumnScope.PassRow(label: String, pass: MutableState<String>) =
    Field(label, pass.value, { pass.value = it })
