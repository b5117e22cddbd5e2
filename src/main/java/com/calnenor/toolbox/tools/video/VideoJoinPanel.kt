/*
 * Lets the user choose two video files and, once both have info, queues a job that joins them in
 * order and exports the result. The msg state also acts as the busy flag: it holds the queue text
 * while the job waits, which disables the button through its startsWith check, and is then
 * replaced by success or failure text.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.runQueued

import kotlinx.coroutines.launch

@Composable
internal fun MergePanel() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val main = remember { VideoTools2.Picked() }
    val sub = remember { VideoTools2.Picked() }
    var msg by remember { mutableStateOf("") }

    Column {
        VideoTools2.fileCard(main, "甲", "第一段")
        VideoTools2.fileCard(sub, "乙", "第二段")

        if (main.info != null && sub.info != null) {
            PrimaryButton(
                title = "拼接并导出",
                enabled = !msg.startsWith("排队"),
                onClick = remember(scope, context) {
                    {
                        // Set before launching so the button disables at once, before the
                        // coroutine starts.
                        msg = "排队中…"
                        scope.launch {
                            try {
                                // Suspends until the queued merge block finishes; its return value
                                // is appended to the success text.
                                val out = runQueued(
                                    toolTitle = "视频拼接合并",
                                    displayName = "${main.info!!.displayName} + ${sub.info!!.displayName}",
                                    note = "两段顺序重编码",
                                    block = { VideoTools2.mergeAndExport(it, context, main, sub) },
                                )
                                msg = "已拼接\n$out"
                            } catch (e: Throwable) {
                                // Catching Throwable turns any failure from queueing or merging
                                // into the message, which also re-enables the button.
                                msg = "失败：${e.message}\n两段编码参数差太远的情况下，先都转成同分辨率再拼"
                            }
                        }
                    }
                },
            )
        }
        if (msg.isNotEmpty()) ResultBox(msg)
    }
}
