/*
 * Three Compose screens for image tools: stitching two images, blending several shots, and
 * building a GIF from frames. Each screen keeps its chosen Uris and a status message in remembered
 * state and shows its pickers inside a GroupCard. On a button press it sets the message to a
 * queued text and launches a coroutine that passes that state to a runner. While the message
 * starts with that queued prefix, the button stays disabled, so the button only re-enables once
 * the message is replaced.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMediaPicker
import com.calnenor.toolbox.ui.rememberMultiImagePicker
import kotlinx.coroutines.launch

/**
 * 上下两段图自动找重叠再拼接。
 *
 * 判定方式：
 *  拿第二段顶上一行，去第一段下半部逐行比颜色差，差最小的位置就是
 *  重叠点；找不到可信重叠就按 0 重叠首尾相接。
 */

@Composable
internal fun StitchBody() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val top = remember { mutableStateOf<Uri?>(null) }
    val bottom = remember { mutableStateOf<Uri?>(null) }
    val msg = remember { mutableStateOf("") }

    // 两段各自选图，回调只记下 Uri
    val pickTop = rememberMediaPicker { u, _ -> top.value = u }
    val pickBottom = rememberMediaPicker { u, _ -> bottom.value = u }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 上下两段选图收成一个 GroupCard
        GroupCard {
            StitchPickRows(top, pickTop, bottom, pickBottom)
        }
        // 两段都选了且没在排队才可拼
        val canRun = top.value != null && bottom.value != null && !(msg.value.startsWith("排队"))
        // The lambda is kept across recompositions and rebuilt only when the scope or context
        // changes. This is safe because it reads the remembered holders, which always carry the
        // current Uris.
        val doStitch = remember(scope, context) {
            {
                msg.value = "排队中…"
                // runStitch receives the state holders rather than their values, so it can write
                // its result or error into msg for the ResultBox below.
                scope.launch { runStitch(context, top, bottom, msg) }
                Unit
            }
        }
        PrimaryButton(text = "自动找重叠并拼接", enabled = canRun, onClick = doStitch)
        ResultBox(
            text = "判定方式：拿第二段顶上一行，去第一段下半部逐行比颜色差，差最小的位置就是重叠点。" +
                "找不到可信重叠时按 0 重叠首尾相接，不猜。"
        )
        if (msg.value.isNotEmpty()) ResultBox(msg.value)
    }
}

/** 多张同机位照片混合（平均 / 最亮）。 */
@Composable
internal fun HdrBody() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val urisState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var uris by urisState
    val modeState = remember { mutableStateOf("平均") }
    var mode by modeState
    var msg by remember { mutableStateOf("") }

    val pickMulti = rememberMultiImagePicker { uris = it }

    Column(verticalArrangement = Arrangement.Top) {
        GroupCard {
            with(HdrSettingsContent(pickMulti, urisState, modeState)) { Content() }
        }
        // With zero or one image there is nothing to blend, so the button is not shown at all
        // rather than shown disabled.
        if (uris.size >= 2) {
            PrimaryButton(
                text = "混合并导出",
                // Disabled while a job is queued
                enabled = !msg.startsWith("排队"),
                onClick = remember(scope, context) { {
                    msg = "排队中…"
                    scope.launch {
                        exportMergedImages(
                            uris = uris,
                            mode = mode,
                            context = context,
                            setMsg = { msg = it }
                        )
                    }
                } },
            )
        }
        ResultBox(
            text = "这是像素平均：不做自动对齐，也不拉伸动态范围。拿来降噪、堆星轨有效；真 HDR 还需要相机的包围曝光。"
        )
        if (msg.isNotEmpty()) ResultBox(msg)
    }
}

/** 把选中的图按 [mode] 混合并导出，结果或失败原因交给 [setMsg]。 */
internal suspend fun exportMergedImages(uris: List<Uri>, mode: String, context: Context, setMsg: (String) -> Unit) {
    // blendRunner works on state holders, so throwaway ones are made here. setMsg fires once,
    // after blendRunner returns, so only its final message reaches the screen.
    val msg = mutableStateOf("")
    blendRunner(mutableStateOf(uris), mutableStateOf(mode), context, msg)
    setMsg(msg.value)
}

/** 多张图按顺序循环做成 GIF 动图。 */
@Composable
internal fun GifBody() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Starting values, which GifSettingsGroup can change before export.
    val width = remember { mutableIntStateOf(320) }
    val fps = remember { mutableIntStateOf(8) }
    // Null means no status box is shown; the other screens use an empty string for this.
    val msg = remember { mutableStateOf<String?>(null) }
    val pick = rememberMultiImagePicker { uris.value = it }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        GroupCard { GifSettingsGroup(pick, uris, width, fps) }
        // `!= true` treats a null message as not queued, so the button is enabled before the first
        // run whenever images are picked.
        PrimaryButton(text = "生成 GIF", enabled = uris.value.isNotEmpty() && msg.value?.startsWith("排队") != true) {
            msg.value = "排队中…"
            scope.launch { exportGifJob(uris, width, fps, context, msg) }
        }
        msg.value?.let { ResultBox(it) }
    }
}
