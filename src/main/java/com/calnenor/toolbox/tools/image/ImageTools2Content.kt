package com.calnenor.toolbox.tools.image

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMediaPicker
import kotlinx.coroutines.launch

/**
 * 上下两段图自动找重叠再拼接。
 *
 * 判定方式：
 *  拿第二段顶上一行，去第一段下半部逐行比颜色差，差最小的位置就是
 *  重叠点；找不到可信重叠就按 0 重叠首尾相接。
 */

@Composable
internal fun ImageTools2Content() {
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
            ImageTools2TopGroup(top, pickTop, bottom, pickBottom)
        }
        // 两段都选了且没在排队才可拼
        val canRun = top.value != null && bottom.value != null && !(msg.value.startsWith("排队"))
        // Keyed on scope and context only; top, bottom and msg are read through their state
        // holders at call time, so the lambda need not be rebuilt when a Uri changes.
        val doStitch = remember(scope, context) {
            {
                msg.value = "排队中…"
                // The processing receives the state holders, not the current Uris, and writes its
                // result back into msg.
                scope.launch { ImageTools2Process(context, top, bottom, msg) }
                Unit
            }
        }
        PrimaryButton(text = "自动找重叠并拼接", enabled = canRun, onClick = doStitch)
        ResultBox(
            text = "判定方式：拿第二段顶上一行，去第一段下半部逐行比颜色差，差最小的位置就是重叠点。" +
                "找不到可信重叠时按 0 重叠首尾相接，不猜。"
        )
        // An empty msg means nothing has run yet, so no result box is shown.
        if (msg.value.isNotEmpty()) ResultBox(msg.value)
    }
}
