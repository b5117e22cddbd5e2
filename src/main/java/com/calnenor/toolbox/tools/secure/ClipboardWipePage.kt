/*
 * Offers three clipboard wiping modes: clear when the host stops, clear every N seconds, or manual
 * only. The page also shows a masked preview and a per-visit count of clears. mode and running
 * decide which mechanism is live: a lifecycle observer for mode 0, a looping LaunchedEffect for
 * mode 1, and nothing extra for mode 2, where only the buttons clear. A clipboard-change listener
 * refreshes the preview whatever the mode. sensitiveHint on the preview decides whether the card
 * shows a warning or the text.
 */
package com.calnenor.toolbox.tools.secure

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.Hairline
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.SegRow
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.delay

/** 剪贴板自动清理工具页 */
object ClipboardWipePage {
    /**
     * invoke lets callers write ClipboardWipePage() as if it were a composable function.
     */
    @Composable
    operator fun invoke() {
    val ctx = LocalContext.current
    // Index into modes: 0 clears on stop, 1 is timed, 2 is manual. Changing it while running
    // rebuilds the effects keyed on it.
    var mode by remember { mutableStateOf(0) }
    // Kept as raw text and parsed only when the timed loop starts.
    var seconds by remember { mutableStateOf("60") }
    // Set by the start button and cleared only by the stop button.
    var running by remember { mutableStateOf(false) }

    // Read once on entry. After that, only the listener, the clears and the re-read button change
    // it.
    var preview by remember { mutableStateOf(SecureTools2.readClipText(ctx)) }
    // Null until the first clear, and the "最近" part of the summary is left out while it is null.
    var lastClearAt by remember { mutableStateOf<String?>(null) }
    // Counts clears in this visit only. Being remembered state, it starts again at 0 each time the
    // page enters composition.
    var clearCount by remember { mutableStateOf(0) }

    // The cast may yield null; every clipboard call below uses a safe call, so a missing service
    // means no clearing and no listening.
    val cm = remember {
        ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    }

    // 剪贴板变化监听：用户再复制新内容时也刷新预览（计数不变）
    DisposableEffect(Unit) {
        // Keyed on Unit, so one listener lives for the whole visit. It only replaces preview.
        val listener = ClipboardManager.OnPrimaryClipChangedListener {
            preview = SecureTools2.readClipText(ctx)
        }
        cm?.addPrimaryClipChangedListener(listener)
        onDispose { cm?.removePrimaryClipChangedListener(listener) }
    }

    // 切后台即清：宿主收到 ON_STOP 时清空
    DisposableEffect(running, mode) {
        // If the context is not a LifecycleOwner, owner is null and this mode silently does
        // nothing.
        val owner = ctx as? LifecycleOwner
        // running and mode are captured from this composition. The effect is rebuilt whenever
        // either changes, so the captured values match the current ones.
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && running && mode == 0) {
                SecureTools2.clearClip(cm)
                clearCount += 1
                lastClearAt = SecureTools2.nowLabel()
                // Preview is set to empty here instead of re-read, so the count and display update
                // even when the read would fail off the foreground.
                preview = ""
            }
        }
        // The observer is attached only while running in mode 0; changing running or mode disposes
        // this effect and removes it before a new one is built.
        if (running && mode == 0) owner?.lifecycle?.addObserver(obs)
        onDispose { owner?.lifecycle?.removeObserver(obs) }
    }

    // 每 N 秒清一次：循环协程
    if (running && mode == 1) {
        // Keys include seconds, so a changed interval restarts the loop and the countdown begins
        // again from zero rather than keeping the old timer.
        LaunchedEffect(running, mode, seconds) {
            // Blank, non-numeric, zero or negative input falls back to 60 seconds; for example "
            // 30 " gives 30 and "0" gives 60.
            val n = seconds.trim().toLongOrNull()?.takeIf { it > 0 } ?: 60L
            while (true) {
                // The first clear happens only after a full interval, never right at start, and
                // the loop ends only when leaving composition cancels the coroutine.
                delay(n * 1000)
                // Same steps as the stop observer: clear, count, stamp the time, and blank the
                // preview.
                SecureTools2.clearClip(cm)
                clearCount += 1
                lastClearAt = SecureTools2.nowLabel()
                preview = ""
            }
        }
    }

    // Position in this list is the mode value, so reordering it changes what each mode does.
    val modes = listOf("切到后台就清", "每 N 秒清", "手动清")
    // A non-null hint takes priority over the preview in the card below, so the raw text is hidden
    // when a sensitive pattern matches.
    val hint = SecureTools2.sensitiveHint(preview)

    Column {
        // Blank text counts as empty; otherwise the label shows the full character count even when
        // the text is cut to three lines.
        SectionLabel("当前内容（已打码）", if (preview.isBlank()) "空" else "${preview.length} 字符")
        GroupCard {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A warning icon in the error color when a hint is present, otherwise a paste icon
                // in the outline color.
                Icon(
                    if (hint != null) Icons.Outlined.Warning
                    else Icons.Outlined.ContentPaste,
                    null,
                    tint = if (hint != null) MaterialTheme.colorScheme.error
                           else MaterialTheme.colorScheme.outline,
                    modifier = Modifier.size(20.dp)
                )
                // weight(1f) gives the text all the width left beside the icon.
                Column(Modifier.weight(1f)) {
                    if (hint != null) {
                        Text(
                            hint, color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else if (preview.isBlank()) {
                        Text(
                            "剪贴板现在没有文字", color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        // Monospace, cut to three lines with an ellipsis. The full length appears
                        // in the section label.
                        Text(
                            preview, style = MaterialTheme.typography.bodyMedium,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 3, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }

        GroupCard {
            // Switching mode while running takes effect at once: the stop observer is rebuilt, and
            // the timed loop starts or is cancelled.
            SegRow("清除方式", modes, mode) { mode = it }
            if (mode == 1) {
                Hairline()
                // Disabled while running, so a new interval can only be entered while stopped and
                // applies from the next start.
                OutlinedTextField(
                    value = seconds, onValueChange = { seconds = it },
                    label = { Text("多少秒") }, singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    enabled = !running,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
            // Disabled while running, so repeated taps cannot start twice. Only its label changes.
            PrimaryButton(
                if (running) "处理中，按住键保护住" else "开启清除保护",
                icon = Icons.Outlined.Security,
                enabled = !running,
                onClick = { running = true }
            )
            if (running) {
                // Setting running false cancels the timed loop and removes the stop observer
                // through their effects, and hides this button.
                PrimaryButton(
                    "停下", icon = Icons.Outlined.Stop, destructive = true,
                    onClick = { running = false }
                )
            }
        }

        // Re-reads the clipboard now without counting a clear.
        PrimaryButton(
            "重新读一次剪贴板",
            onClick = { preview = SecureTools2.readClipText(ctx) }
        )
        // Works in every mode, running or not. Unlike the automatic clears, it re-reads the
        // preview instead of blanking it, and it counts and stamps every tap.
        PrimaryButton(
            "立刻清空剪贴板",
            onClick = {
                SecureTools2.clearClip(cm)
                preview = SecureTools2.readClipText(ctx)
                clearCount += 1
                lastClearAt = SecureTools2.nowLabel()
            }
        )

        // 说明：剪贴板监听的限制
        val desc = buildString {
            // The count and last time both come from this visit's remembered state.
            append("本次停留清空 ${clearCount} 次")
            if (lastClearAt != null) append("，最近 ${lastClearAt}")
            append("\n")
            // Reuses the same hint that chose the card's content above, so the warning and the
            // summary always agree.
            if (hint != null) append("告警：${hint}\n") else append("当前内容没命中敏感特征\n")
            append("限制说清楚：剪贴板监听器只在这些工具页留在前台时挂着，App 被杀掉就没了；要做到 7×24 全局清理得挂前台服务，这个 App 没有加。\n")
            append("Android 10+ 起非前台 App 读不到别的 App 写的剪贴板内容，所以这里的预览只是本 App 能看到的部分。")
        }
        ResultBox(desc)
    }
}
}
