package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/** 视频压水印：选择文件，设置文字、位置、大小与透明度后导出。 */
internal object VideoTools2Singleton2 {
    @Composable
    operator fun invoke() {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        val f = remember { VideoTools2.Picked() }
        var text by remember { mutableStateOf("糯叽工具箱") }
        // Index into positions, so 3 starts on "左下".
        var pos by remember { mutableStateOf(3) }
        var alpha by remember { mutableFloatStateOf(0.7f) }
        var size by remember { mutableFloatStateOf(0.22f) }
        var msg by remember { mutableStateOf("") }
        val positions = listOf("左上", "右上", "中间", "左下", "右下")

        Column {
            VideoTools2.fileCard(f)
            // Watermark controls appear only once a file has been picked and its info is set.
            f.info?.let { info ->
                Field("水印文字", text, { text = it })
                GroupCard {
                    OptionPicker("样式", positions, pos) { pos = it }
                    // Size steps by whole percents, clamped to 5–60, e.g. 0.22 plus 1 gives 23,
                    // stored as 0.23.
                    Stepper("水印大小 ${(size * 100).toInt()}%", { size = ((size * 100).toInt() + it).coerceIn(5, 60) / 100f }, 1f)
                    // Opacity moves in steps of 5 percent, clamped to 10–100, e.g. 0.7 minus 5
                    // gives 65, stored as 0.65.
                    Stepper("透明度 ${(alpha * 100).toInt()}%", { alpha = ((alpha * 100).toInt() + it).coerceIn(10, 100) / 100f }, 5f)
                }
                // 排队期间禁用按钮，防止重复提交
                PrimaryButton("压水印并导出", enabled = !msg.startsWith("排队")) {
                    // Setting msg before the launch disables the button at once, since its enabled
                    // flag reads the "排队" prefix.
                    msg = "排队中…"; scope.launch {
                        runOp(msg) {
                            val out = VideoProcessor.burnWatermark(ctx, info, text, pos, size, alpha = alpha)
                            msg = "已保存到 ${out.absolutePath}"
                        }
                    }
                }
                if (msg.isNotEmpty()) ResultBox(msg)
            }
        }
    }
}
