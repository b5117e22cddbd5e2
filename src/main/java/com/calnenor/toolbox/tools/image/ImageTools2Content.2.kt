package com.calnenor.toolbox.tools.image

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMultiImagePicker
import kotlinx.coroutines.launch

@Composable
fun ImageTools2Content() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var uris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var mode by remember { mutableStateOf("平均") }
    var msg by remember { mutableStateOf("") }

    // Each pick replaces the whole list rather than appending.
    val pickMulti = rememberMultiImagePicker { uris = it }

    Column(verticalArrangement = Arrangement.Top) {
        GroupCard {
            ImageTools2GroupContent(
                pickMulti = pickMulti,
                uris = uris,
                mode = mode,
                onModeChange = { mode = it },
            )
        }
        // Merging needs at least two images, so the button is hidden until then.
        if (uris.size >= 2) {
            PrimaryButton(
                text = "混合并导出",
                // Disabled while a job is queued
                enabled = !msg.startsWith("排队"),
                onClick = remember(scope, context) { {
                    // Set before launching so the button is disabled at once; enabled tests this
                    // same prefix.
                    msg = "排队中…"
                    scope.launch {
                        // Any message exportMergedImages passes to setMsg replaces the queued text
                        // and re-enables the button.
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
        // Hidden until the first export starts.
        if (msg.isNotEmpty()) ResultBox(msg)
    }
}
