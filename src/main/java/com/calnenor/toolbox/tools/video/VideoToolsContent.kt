package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 视频帧画面导出：选视频 → 时间轴拖到想要的位置 → 截出这一帧成文件。
@Composable
fun VideoToolsContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picked = remember { VideoTools.Picked() }
    val progress = remember { mutableFloatStateOf(0.5f) }
    val long = remember { mutableStateOf("1080") }
    val hint = remember { mutableStateOf("") }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        VideoTools.fileCard(picked)

        picked.info?.let { info ->
            GroupCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val total = info.durationMillis
                    androidx.compose.material3.Slider(
                        value = progress.floatValue,
                        onValueChange = { progress.floatValue = it },
                        modifier = Modifier.fillMaxWidth()
                            .height(32.dp).semantics { contentDescription = "时间轴" }
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // One arrow press moves about one frame at 30 fps: for a 60 000 ms
                                // video, step = 33.3 / 60000 ≈ 0.00056. Unknown or zero duration
                                // falls back to 0.5% of the bar; each use is floored at 0.0005 so
                                // very long videos still move.
                                val step = if (total > 0) 1f / 30f * 1000f / total else 0.005f
                                when (event.key) {
                                    // Right/Left move one step and Up/Down ten, clamped to 0..1;
                                    // returning true consumes the key so the slider's own handling
                                    // does not also move it.
                                    Key.DirectionRight -> { progress.floatValue = (progress.floatValue + step.coerceAtLeast(0.0005f)).coerceAtMost(1f); true }
                                    Key.DirectionLeft -> { progress.floatValue = (progress.floatValue - step.coerceAtLeast(0.0005f)).coerceAtLeast(0f); true }
                                    Key.DirectionUp -> { progress.floatValue = (progress.floatValue + 10 * step.coerceAtLeast(0.0005f)).coerceAtMost(1f); true }
                                    Key.DirectionDown -> { progress.floatValue = (progress.floatValue - 10 * step.coerceAtLeast(0.0005f)).coerceAtLeast(0f); true }
                                    else -> false
                                }
                            },
                        steps = (total / 33).toInt().coerceAtLeast(0),
                    )
                    // Position shown is the fraction times duration, e.g. 0.5 of 90 000 ms gives
                    // 45 000 ms; the same fraction, not this millisecond value, is passed to the
                    // exporter.
                    val cur = (total * progress.floatValue).toLong()
                    Text("${cur.formatTs()} / ${total.formatTs()}", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            // Non-digits are stripped on input; an empty field falls back to 1080 at export, and
            // values under 64 are raised to 64.
            Field("最长边（像素）", long.value, { long.value = it.filter{c->c.isDigit()} }, digitsOnly = true)

            PrimaryButton("导出这一帧") {
                scope.launch {
                    // FFmpeg availability is checked before any work, so a missing binary yields a
                    // hint instead of a failed export.
                    if (!Mux.available()) { hint.value = "请先在「媒体工具箱」下载 FFmpeg，画面导出靠它"; return@launch }
                    // Frame extraction and file writing run on the IO dispatcher to keep the UI
                    // thread free.
                    val r = withContext(Dispatchers.IO) {
                        VideoFrameExporter.exportAtFraction(
                            rawUri = info.rawUri,
                            fraction = progress.floatValue,
                            maxLongSide = long.value.toIntOrNull()?.coerceAtLeast(64) ?: 1080,
                            cacheDir = context.cacheDir,
                        )
                    }
                    // Success reports the output size in whole KB, rounding down, so files under 1
                    // KB show 0 KB.
                    hint.value = r.fold(
                        onSuccess = { "已导出：${(it.file.length()/1024L)} KB → ${it.file.name}" },
                        onFailure = { "导出失败：${it.message ?: "未知错误"}" },
                    )
                }
            }
            if (hint.value.isNotEmpty()) ResultBox(hint.value)
        }
    }
}
