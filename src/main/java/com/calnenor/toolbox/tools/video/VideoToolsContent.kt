/*
 * Two composable screens, each of which keeps its chosen video in a remembered VideoTools.Picked
 * and shows further controls only once picked.info is non-null. The frame tool keeps the slider
 * position as a 0..1 fraction of the duration and converts it to milliseconds for the readout. On
 * export it hands the fraction, the long-edge text and a hint state to exportFrame in a coroutine.
 * The trim tool passes its from/to fractions to TrimRangeSliders and runs a TrimExportTask, which
 * shares the cancel flag and message state with the buttons.
 */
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
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

// 视频帧画面导出：选视频 → 时间轴拖到想要的位置 → 截出这一帧成文件。
@Composable
fun FrameExportTool() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picked = remember { VideoTools.Picked() }
    // Fraction of the total duration, starting at the middle of the video.
    val progress = remember { mutableFloatStateOf(0.5f) }
    val long = remember { mutableStateOf("1080") }
    val hint = remember { mutableStateOf("") }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        VideoTools.fileCard(picked)

        picked.info?.let { info ->
            GroupCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val total = info.durationMs
                    // steps gives roughly one tick per 33 ms, so a 3300 ms video gets 100 steps; a
                    // negative result is clamped to 0, which leaves the slider continuous.
                    androidx.compose.material3.Slider(
                        value = progress.floatValue,
                        onValueChange = { progress.floatValue = it },
                        modifier = Modifier.fillMaxWidth()
                            .height(32.dp).semantics { contentDescription = "时间轴" }
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // step is one thirtieth of a second expressed as a fraction: for a
                                // 60000 ms video it is 1000/30/60000 ≈ 0.00056. A non-positive
                                // duration falls back to 0.005, and each use below floors the step
                                // at 0.0005.
                                val step = if (total > 0) 1f / 30f * 1000f / total else 0.005f
                                when (event.key) {
                                    // Right and Left move one step, Up and Down move ten, and
                                    // every move is clamped to 0..1. Returning true consumes the
                                    // key, so the slider's own key handling does not run as well.
                                    Key.DirectionRight -> { progress.floatValue = (progress.floatValue + step.coerceAtLeast(0.0005f)).coerceAtMost(1f); true }
                                    Key.DirectionLeft -> { progress.floatValue = (progress.floatValue - step.coerceAtLeast(0.0005f)).coerceAtLeast(0f); true }
                                    Key.DirectionUp -> { progress.floatValue = (progress.floatValue + 10 * step.coerceAtLeast(0.0005f)).coerceAtMost(1f); true }
                                    Key.DirectionDown -> { progress.floatValue = (progress.floatValue - 10 * step.coerceAtLeast(0.0005f)).coerceAtLeast(0f); true }
                                    else -> false
                                }
                            },
                        steps = (total / 33).toInt().coerceAtLeast(0),
                    )
                    // Current position in milliseconds, for example 0.5 of 60000 ms gives 30000.
                    val cur = (total * progress.floatValue).toLong()
                    Text("${TimeFormat.clock(cur)} / ${TimeFormat.clock(total)}", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            // Non-digits are stripped on input; an empty field falls back to 1080 at export.
            Field("最长边（像素）", long.value, { long.value = it.filter{c->c.isDigit()} }, numeric = true)

            PrimaryButton("导出这一帧") {
                // exportFrame receives the states themselves, not copies of their values, and
                // reports its outcome through hint, which makes the ResultBox below appear.
                scope.launch { exportFrame(info, context, hint, progress, long) }
            }
            if (hint.value.isNotEmpty()) ResultBox(hint.value)
        }
    }
}

@Composable
fun VideoTrimTool() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = remember { VideoTools.Picked() }
    val from = remember { mutableFloatStateOf(0f) }
    val to = remember { mutableFloatStateOf(1f) }
    val msg = remember { mutableStateOf("") }
    // Set to true by the cancel button and shared with every TrimExportTask launched from this
    // screen.
    val cancel = remember { mutableStateOf(false) }
    Column {
        VideoTools.fileCard(p)
        // Returning from the Column lambda skips the sliders and buttons until a video has been
        // picked.
        val info = p.info ?: return@Column
        GroupCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TrimRangeSliders(info, from, to)
            }
        }
        // The launcher is remembered per scope, info and context, so picking a new video builds a
        // new one. Each tap starts a separate TrimExportTask over the same shared states.
        val go: () -> Unit = remember(scope, info, ctx) {
            { scope.launch { with(TrimExportTask(info, cancel, msg, from, to, ctx)) { invoke() } } }
        }
        val cut: () -> Unit = remember { { cancel.value = true } }
        PrimaryButton("导出裁剪片段", onClick = go)
        // The cancel button is shown only while the message starts with that prefix.
        if (msg.value.startsWith("重封装")) PrimaryButton("取消", destructive = true, onClick = cut)
        if (msg.value.isNotEmpty()) ResultBox(msg.value)
    }
}
