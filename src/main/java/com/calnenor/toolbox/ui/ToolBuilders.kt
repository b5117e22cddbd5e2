/*
 * Builds ToolDescriptor values for the common tool shapes and supplies the Compose pieces they
 * render with. Form tools keep one string state per FieldSpec. When the button is pressed, they
 * turn those states into an Inputs map keyed by label and hand the work to AsyncAction, which
 * shows the outcome. File tools add a document picker, and the picked file is probed into a
 * MediaInfo off the main thread. Pressing the button requires that info; the work then runs
 * through runQueued so it appears in the queue, while a local progress bar follows the same
 * reports. Field values live only as long as the composition that remembers them.
 */
package com.calnenor.toolbox.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 表单工具的一个输入项；[label] 同时是 [Inputs] 里取值的键。 */
sealed class FieldSpec {
    /**
     * Labels should be unique within one tool, because two fields with the same label collapse
     * into one key when the inputs are built.
     */
    abstract val label: String

    /** 单行输入，[hint] 是标签下的灰字说明。 */
    data class Text(override val label: String, val default: String, val hint: String = "") : FieldSpec()

    /** 多行输入。 */
    data class Area(override val label: String, val default: String, val hint: String = "") : FieldSpec()

    /** 单选，初值是第一项；取到的值是选项文字本身。 */
    data class Choice(override val label: String, val options: List<String>) : FieldSpec()
}

/** [AsyncAction] 的状态：空闲、执行中、成功文本、失败文本。 */
sealed interface AsyncState {
    data object Idle : AsyncState
    data object Busy : AsyncState
    data class Ok(val text: String) : AsyncState
    data class Err(val text: String) : AsyncState
}

/**
 * 「填几栏 → 点按钮 → 出一段文字」型工具：本机计算，结果或错误都以文字显示在按钮下。
 */
fun textTool(
    category: Category,
    id: String,
    title: String,
    summary: String,
    keywords: List<String>,
    vararg fields: FieldSpec,
    button: String = "生成",
    run: Inputs.() -> String,
): ToolDescriptor {
    // The vararg array is turned into a list once per descriptor, so the content lambda passes the
    // same spec list on every composition and the remembered values stay.
    val specs = fields.toList()
    return ToolDescriptor(id, title, summary, category, Tier.PURE, keywords,
        content = { FormTool(specs, button) { run(it) } })
}

/** 同 [textTool]，但 [run] 要联网，在 IO 线程上跑。 */
fun netTool(
    category: Category,
    id: String,
    title: String,
    summary: String,
    keywords: List<String>,
    vararg fields: FieldSpec,
    button: String = "查询",
    run: suspend (Inputs) -> String,
): ToolDescriptor {
    val specs = fields.toList()
    // networkRequired marks the descriptor as needing the network. The content wraps run in
    // withContext(Dispatchers.IO) so the request leaves the caller's thread, and the resulting
    // string returns to the caller for display.
    return ToolDescriptor(id, title, summary, category, Tier.PURE, keywords, networkRequired = true,
        content = { FormTool(specs, button) { withContext(Dispatchers.IO) { run(it) } } })
}

/**
 * 「挑一个文件 → 填参数 → 处理」型工具：按 [mimes] 打开系统文件选择器，探测文件信息，
 * 点按钮后把 [work] 以 [jobTitle] 的名义排进处理队列，进度同时显示在页面上。
 */
fun fileTool(
    category: Category,
    id: String,
    title: String,
    summary: String,
    mimes: Array<String> = arrayOf("*/*"),
    keywords: List<String>,
    tier: Tier = Tier.MEDIA,
    button: String = "开始处理",
    jobTitle: String = title,
    fields: List<FieldSpec> = emptyList(),
    work: suspend FileJob.() -> String,
): ToolDescriptor = ToolDescriptor(id, title, summary, category, tier, keywords,
    content = { FileTool(mimes, button, jobTitle, fields, work) })

/** 自带整块界面的工具；[permissions] 只登记，由界面自己去申请。 */
fun liveTool(
    category: Category,
    id: String,
    title: String,
    summary: String,
    keywords: List<String>,
    tier: Tier = Tier.PURE,
    permissions: List<String> = emptyList(),
    content: @Composable () -> Unit,
): ToolDescriptor = ToolDescriptor(id, title, summary, category, tier, keywords, permissions, content = content)

/**
 * Creates one MutableState per field, in the same order as the specs. Text and Area start at their
 * default, and Choice starts at its first option, or at an empty string when it has none. The
 * states are keyed on the spec list, so they are rebuilt only when the specs change.
 */
@Composable
private fun rememberFieldValues(fields: List<FieldSpec>): List<MutableState<String>> = remember(fields) {
    fields.map {
        mutableStateOf(
            when (it) {
                is FieldSpec.Text -> it.default
                is FieldSpec.Area -> it.default
                is FieldSpec.Choice -> it.options.firstOrNull().orEmpty()
            }
        )
    }
}

/**
 * Pairs each field's label with the current value at the same index, so fields and values must
 * have the same length and order. With duplicate labels, the later field's value wins. Because it
 * is called at press time, it captures what is on screen at that moment.
 */
private fun inputsOf(fields: List<FieldSpec>, values: List<MutableState<String>>): Inputs =
    Inputs(fields.indices.associate { fields[it].label to values[it].value })

/**
 * Renders each spec with its matching state. Every edit writes straight back into that state, so
 * inputsOf sees it on the next press.
 */
@Composable
private fun FieldInputs(fields: List<FieldSpec>, values: List<MutableState<String>>) {
    fields.forEachIndexed { i, f ->
        val v = values[i]
        when (f) {
            is FieldSpec.Text -> Field(f.label, v.value, { v.value = it }, hint = f.hint)
            is FieldSpec.Area -> Field(f.label, v.value, { v.value = it }, singleLine = false, hint = f.hint)
            is FieldSpec.Choice -> ChoiceField(f.label, f.options, v.value) { v.value = it }
        }
    }
}

/** 与 [Field] 同样式的单选框，点开是选项菜单。 */
@Composable
private fun ChoiceField(label: String, options: List<String>, value: String, onPick: (String) -> Unit) {
    val t = tokens()
    // The open flag is local to this field. A pick or a tap outside the menu closes it.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(label, color = t.secondaryLabel, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        // The Box anchors the menu to the row, so it drops down from there.
        Box {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(t.fill)
                    .clickable { open = true }.padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the value take the free width and keeps the arrow at the right
                // edge.
                Text(value, color = t.label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                Text("▾", color = t.secondaryLabel)
            }
            // onPick runs before the menu closes, so the caller's state already holds the new
            // option when the row recomposes.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { o ->
                    DropdownMenuItem(text = { Text(o) }, onClick = { onPick(o); open = false })
                }
            }
        }
    }
}

@Composable
private fun FormTool(fields: List<FieldSpec>, button: String, run: suspend (Inputs) -> String) {
    val values = rememberFieldValues(fields)
    Column(Modifier.fillMaxWidth()) {
        FieldInputs(fields, values)
        // The inputs are read inside the action when the button runs, not when the form is
        // composed.
        AsyncAction(button) { run(inputsOf(fields, values)) }
    }
}

@Composable
private fun FileTool(
    mimes: Array<String>,
    button: String,
    jobTitle: String,
    fields: List<FieldSpec>,
    work: suspend FileJob.() -> String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until a picked file has been probed. Picking another file replaces it.
    var info by remember { mutableStateOf<MediaInfo?>(null) }
    // Holds the fraction from the running job's reports. A value of 0 hides the bar below.
    var progress by remember { mutableFloatStateOf(0f) }
    val values = rememberFieldValues(fields)
    // Probing opens the file with the retriever and extractor, so it runs off the main thread.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main.immediate) { info = withContext(Dispatchers.IO) { MediaInfo.probe(context, uri) } }
    }
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            PrimaryButton(
                title = if (info == null) "选择文件" else "换一个文件",
                onClick = { launcher.launch(mimes) },
                secondary = true,
            )
        }
        // The duration and resolution rows appear only for a positive duration or a video track,
        // so an image or a plain file shows just its name and size.
        info?.let { f ->
            InfoRow("文件", f.displayName)
            InfoRow("大小", TimeFormat.bytes(f.sizeBytes))
            if (f.durationMs > 0) InfoRow("时长", TimeFormat.clock(f.durationMs))
            if (f.hasVideo) InfoRow("画面", f.resolution)
        }
        FieldInputs(fields, values)
        AsyncAction(button) {
            // Without a picked file this throws before anything is queued.
            val f = info ?: error("先选一个文件")
            try {
                // runQueued receives the job title, the file name and the button text, and the
                // block receives a report callback. Each progress value goes both to report and to
                // the local bar.
                runQueued(jobTitle, f.displayName, button) { report ->
                    val text = FileJob(context, f, inputsOf(fields, values)) { report(it); progress = it }.work()
                    // Results end with the saved uri on its own line (see FileJob.done), which
                    // the queue keeps so the finished job can be opened.
                    Outcome(text, text.substringBefore('\n'), text.lines().lastOrNull { it.startsWith("content://") })
                }
            } finally {
                // Resetting in finally makes the bar disappear after success, failure or
                // cancellation alike.
                progress = 0f
            }
        }
        // The bar shows only after the first positive report.
        if (progress > 0f) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                color = tokens().tint,
            )
        }
    }
}

/** 一行「标签 …… 值」。 */
@Composable
fun InfoRow(label: String, value: String) {
    val t = tokens()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = t.label, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(12.dp))
        // The value takes the remaining width and aligns right, while the label keeps its natural
        // size on the left.
        Text(
            value, color = t.secondaryLabel, style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End, modifier = Modifier.weight(1f),
        )
    }
}

/** 结果里的一对「键：值」；给了 [copyLabel] 就在右侧带一个复制按钮。 */
@Composable
fun ResultKv(key: String, value: String, copyLabel: String? = null) {
    val t = tokens()
    val context = LocalContext.current
    // The flag is keyed on value, so a new value shows the copy label again.
    var copied by remember(value) { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 64dp key column keeps values aligned across stacked rows.
        Text(key, color = t.secondaryLabel, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(64.dp))
        Text(value, color = t.label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (copyLabel != null) {
            Text(
                if (copied) "已复制" else "复制$copyLabel", color = t.tint,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clickable { copyText(context, value); copied = true }.padding(start = 8.dp),
            )
        }
    }
}

/** 按 uri 加载并裁成圆角的图片缩略图。 */
@Composable
fun MediaImage(uri: String, modifier: Modifier = Modifier, cornerRadius: Dp = 0.dp) {
    // Crop fills the given bounds and cuts off the overflow before the corners are clipped. With
    // the default radius of 0, the corners stay square.
    AsyncImage(
        model = uri,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier.clip(RoundedCornerShape(cornerRadius)),
    )
}
