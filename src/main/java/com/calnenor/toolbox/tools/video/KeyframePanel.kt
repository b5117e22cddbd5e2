/*
 * Lets the user pick a video and set a maximum keyframe count, then launches exportKeyframeSheet
 * to build a contact sheet. The pick, the count text and the message are remembered states. The
 * click handler sets a progress message, which disables the button, and hands the count and
 * message states themselves to the export.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

@Composable
internal fun KeyframePanel() {
        val c = LocalContext.current
        val cs = rememberCoroutineScope()
        val pick = remember { VideoTools2.Picked() }
        // The count is kept as text and defaults to 24. The digit filter below means it can become
        // an empty string but never holds a sign or decimal point.
        val maxFrames = remember { mutableStateOf("24") }
        val msg = remember { mutableStateOf("") }
        Column(Modifier, Arrangement.Top, Alignment.Start) {
            VideoTools2.fileCard(pick)
            val info = pick.info
            // The count field and the button appear only once a file has been picked and its info
            // read.
            if (info != null) {
                Field(value = maxFrames.value, onValueChange = { t ->
                    maxFrames.value = (t).filter({ ch ->
                        ch.isDigit()
                    })
                }, label = "最多取几个关键帧", singleLine = true)
                // 取帧进行中时按钮不可点
                val enabled = !(msg.value).startsWith("取帧")
                // Keyed on scope, media info and context only; maxFrames is read when clicked, so
                // later edits to the field still apply without rebuilding the lambda.
                val onClick = remember<() -> Unit>(cs, info, c) { {
                    // This text starts with "取帧", so the button stays disabled until the result or
                    // error text replaces it.
                    msg.value = "取帧中…"
                    // The export runs in the composition's coroutine scope, so it is cancelled
                    // when this panel leaves.
                    cs.launch { exportKeyframeSheet(info, c, maxFrames, msg) }
                } }
                PrimaryButton(text = "生成联络表", enabled = enabled, onClick = onClick)
                // Nothing is shown until the first click sets msg.
                if ((msg.value).length > 0) ResultBox(text = msg.value)
            }
        }
}
