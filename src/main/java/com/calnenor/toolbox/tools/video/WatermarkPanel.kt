/*
 * Burns a text watermark into a picked video. Once the file has info, a field edits the text and
 * WatermarkSettings edits the position index, opacity and size. The export button launches
 * runWatermarkJob with those states, the position labels, the context and the message state. The
 * message shows in a result box once it is non-empty.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/** 视频压水印：选择文件，设置文字、位置、大小与透明度后导出。 */
@Composable
internal fun WatermarkPanel() {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        val f = remember { VideoTools2.Picked() }
        val text = remember { mutableStateOf("糯叽工具箱") }
        // Index into positions, so 3 starts on "左下".
        val pos = remember { mutableStateOf(3) }
        val alpha = remember { mutableFloatStateOf(0.7f) }
        // Size starts at 0.22, inside the 0.08 to 0.6 range its slider allows.
        val size = remember { mutableFloatStateOf(0.22f) }
        val msg = remember { mutableStateOf("") }
        // The list order defines the position indexes that pos holds and the job receives
        // alongside it.
        val positions = listOf("左上", "右上", "中间", "左下", "右下")

        Column {
            VideoTools2.fileCard(f)
            // Watermark controls appear only once a file has been picked and its info is set.
            f.info?.let { info ->
                Field("水印文字", text.value, { text.value = it })
                GroupCard {
                    WatermarkSettings(positions, pos, alpha, size)
                }
                // 排队期间禁用按钮，防止重复提交
                PrimaryButton("压水印并导出", enabled = !msg.value.startsWith("排队")) {
                    // Setting msg before the launch disables the button at once, since its enabled
                    // flag reads the "排队" prefix.
                    msg.value = "排队中…"; scope.launch {
                        runWatermarkJob(info, positions, text, pos, ctx, size, alpha, msg)
                    }
                }
                if (msg.value.isNotEmpty()) ResultBox(msg.value)
            }
        }
}
