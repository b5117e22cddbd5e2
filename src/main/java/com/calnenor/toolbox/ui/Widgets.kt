/*
 * Shared Compose building blocks for the tool screens: labelled inputs, result boxes, a button
 * that runs a suspend job and shows its outcome, system document pickers, a periodic clock, and
 * small helpers for durations, the clipboard and file names. Colours come from tokens(), which
 * each composable reads when it composes. AsyncAction passes its result or error text to
 * ResultBox, which draws nothing for blank text. Each picker returns a remembered launch lambda
 * for the caller to invoke, usually from a click, and delivers the chosen URIs later through its
 * onPick callback.
 */
package com.calnenor.toolbox.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MediaInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 带标签的单行输入字段。hint 为标签下方的灰字说明。 */
@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    numeric: Boolean = false,
    singleLine: Boolean = true,
    hint: String = "",
) {
    val t = tokens()
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(label, color = t.secondaryLabel, style = MaterialTheme.typography.labelLarge)
        // An empty hint adds no row, so the input sits right under the label.
        if (hint.isNotEmpty()) {
            Text(hint, color = t.tertiaryLabel, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(4.dp))
        // Both indicator colours are transparent, so the field shows only its filled rounded
        // container and no underline.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = singleLine,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
            ),
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = t.fill,
                unfocusedContainerColor = t.fill,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedTextColor = t.label,
                unfocusedTextColor = t.label,
            ),
        )
    }
}

/** 结果文本块。 */
@Composable
fun ResultBox(text: String, modifier: Modifier = Modifier) {
    val t = tokens()
    // Empty or whitespace-only text draws nothing, not even padding, so an Ok result of "" leaves
    // no visible box.
    if (text.isBlank()) return
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(t.grouped, RoundedCornerShape(12.dp))
                .padding(14.dp)
        ) {
            Text(text, color = t.label, fontSize = 15.sp, lineHeight = 22.sp)
        }
    }
}

/** 「执行」按钮包装：自带 loading 与结果展示。 */
@Composable
fun AsyncAction(label: String, onError: (Throwable) -> String = { it.message ?: "调用失败" }, run: suspend () -> String) {
    val scope = rememberCoroutineScope()
    // State starts as Idle, survives recomposition and resets when the composable leaves
    // composition.
    var state: AsyncState by remember { mutableStateOf<AsyncState>(AsyncState.Idle) }
    // The button is disabled while a run is in flight, so a second click cannot start a parallel
    // run of the same job.
    val busy = state is AsyncState.Busy

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the button all width not used by the spinner, so the spinner appears at
        // the row's end without shifting the row.
        Box(Modifier.weight(1f)) {
            PrimaryButton(
                title = label,
                onClick = {
                    scope.launch(Dispatchers.Main.immediate) {
                        // Busy is set before run() starts. With Main.immediate on the main thread
                        // this happens without waiting for a dispatch, so the button disables and
                        // the spinner shows at once.
                        state = AsyncState.Busy
                        state = try {
                            // A returned string becomes Ok. A throw is turned into display text by
                            // onError, which defaults to the exception message or a fixed fallback
                            // text.
                            AsyncState.Ok(run())
                        } catch (e: Throwable) {
                            AsyncState.Err(onError(e))
                        }
                    }
                },
                enabled = !busy,
            )
        }
        if (busy) {
            Spacer(Modifier.width(12.dp))
            CircularProgressIndicator(Modifier.size(20.dp), color = tokens().tint, strokeWidth = 2.dp)
        }
    }
    Spacer(Modifier.height(6.dp))
    // Idle and Busy fall through to Unit, so an earlier result is hidden while the job runs again.
    when (val s = state) {
        is AsyncState.Ok -> ResultBox(s.text)
        is AsyncState.Err -> ResultBox(s.text)
        else -> Unit
    }
}

@Composable
fun rememberMediaPicker(onPick: (Uri, MediaInfo) -> Unit): () -> Unit {
    val context = LocalContext.current
    // A cancelled chooser delivers a null URI and nothing is called. Otherwise the URI and the
    // MediaInfo.probe result for it are passed to onPick.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) onPick(uri, MediaInfo.probe(context, uri))
    }
    return remember(launcher) {
        { launcher.launch(arrayOf("video/*", "audio/*", "image/*", "*/*")) }
    }
}

/**
 * 以指定周期刷新的单调时钟（elapsedRealtime 毫秒）。订阅它的 Composable 会被重组。
 */
@Composable
fun rememberTicker(periodMs: Long = 1_000L): Long {
    // Seeded with the current time, so the first composition already returns a real value rather
    // than waiting one period.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // A new periodMs restarts the loop. Leaving composition cancels it at delay, which is
    // cancellable.
    LaunchedEffect(periodMs) {
        while (true) {
            now.longValue = SystemClock.elapsedRealtime()
            delay(periodMs)
        }
    }
    // Reading longValue during composition subscribes the caller, so each tick recomposes it.
    return now.longValue
}

/** 毫秒时长 → 「1 小时 30 分 5 秒」这类可读跨度，负数按 0 计。 */
fun humanSpan(ms: Long): String {
    // Truncates to whole seconds. For example, 5_405_000 ms gives s=5405, h=1, m=1805/60=30 and
    // sec=5, so the result is "1 小时 30 分 5 秒". Both 999 and -20 give "0 秒".
    val s = (if (ms < 0) 0L else ms) / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return when {
        // Once hours are present, minutes and seconds are shown even when zero, e.g. 3_600_000
        // gives "1 小时 0 分 0 秒".
        h > 0 -> "$h 小时 $m 分 $sec 秒"
        m > 0 -> "$m 分 $sec 秒"
        else -> "$sec 秒"
    }
}

/** 复制文本到系统剪贴板。 */
fun copyText(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the current primary clip. The first argument is the clip's user-visible label, not
    // the copied content.
    cm.setPrimaryClip(ClipData.newPlainText("糯叽工具箱", text))
}

/** 查询 Uri 对应的文件名。 */
fun uriDisplayName(context: Context, uri: Uri): String? =
    MediaInfo.queryNameAndSize(context, uri).first

/**
 * 多选媒体文件（音频 / 视频 / 图片源）。与 [rememberMediaPicker] 同样写法，
 * 改用 OpenMultipleDocuments 契约，并尝试持久化 READ URI 授权。
 */
@Composable
fun rememberMultiMediaPicker(
    mime: Array<String> = arrayOf("audio/*", "video/*", "image/*"),
    onPick: (List<Uri>) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        uris.forEach {
            // Persisting the read grant keeps access after restart. Providers that offer no
            // persistable grant throw, and runCatching swallows that, so the URI is still passed
            // on.
            runCatching { context.contentResolver.takePersistableUriPermission(it, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        // A cancelled chooser yields an empty list, and onPick is still called with it.
        onPick(uris.toList())
    }
    // Array keys compare by reference, so the default argument, a fresh array on each call, gives
    // a new lambda on every recomposition.
    return remember(launcher, mime) {
        { launcher.launch(mime) }
    }
}

/** 多选图片。 */
@Composable
fun rememberMultiImagePicker(onPick: (List<Uri>) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Same flow as the multi-media picker, but the MIME filter is fixed to images and remember is
    // keyed on the launcher only.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        uris.forEach {
            runCatching { context.contentResolver.takePersistableUriPermission(it, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        onPick(uris.toList())
    }
    return remember(launcher) {
        { launcher.launch(arrayOf("image/*")) }
    }
}

/** 工具内提示文本。 */
@Composable
fun ToolHint(text: String) {
    // Section-style label followed by a small fixed gap before the tool's controls.
    SectionLabel(text)
    Spacer(Modifier.height(4.dp))
}
