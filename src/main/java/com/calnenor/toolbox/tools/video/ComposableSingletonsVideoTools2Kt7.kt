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
import com.calnenor.toolbox.ui.ResultBox

import kotlinx.coroutines.launch

@Composable
fun LookUi() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = remember { VideoTools2.Picked() }
    var look by remember { mutableStateOf(0) }
    var brightness by remember { mutableFloatStateOf(0f) }
    var contrast by remember { mutableFloatStateOf(1f) }
    var saturation by remember { mutableFloatStateOf(0f) }
    var warmth by remember { mutableFloatStateOf(0f) }
    var msg by remember { mutableStateOf("") }
    val looks = listOf("原样", "清透", "胶片", "冷调", "暖阳", "黑白")

    Column {
        VideoTools2.fileCard(p)
        p.info?.let { info ->
            GroupCard {
                Choice("风格", 0, looks, look) { look = it }
                SliderRow("亮度", brightness, -0.5f, 0.5f) { brightness = it }
                SliderRow("对比度", contrast, 0.5f, 1.5f) { contrast = it }
                SliderRow("饱和度", saturation, -1f, 1f) { saturation = it }
                SliderRow("暖色", warmth, -1f, 1f) { warmth = it }
            }
            // The button stays disabled while the queued message is showing, which prevents a
            // second export from starting.
            PrimaryButton("调色并导出", enabled = !msg.startsWith("排队")) {
                msg = "排队中…"
                scope.launch {
                    // 组装 lava filter：从原图取色再 apply
                    val parts = mutableListOf(LavaCni.pull(info.fd, info.durMs, "c0"))
                    var last = "c0"; var idx = 1
                    // Each step reads the previous label and writes a new one, so the nodes form a
                    // chain c0 -> c1 -> ... and last always names the newest output.
                    fun step(f: String, o: String) { parts += LavaCni.apply(last, f, o); last = o }
                    if (look != 0) step("lut3d:curve=$look", "c${idx++}")
                    // 三个融进 eq（brightness/contrast/saturation 同一个 filter），只插一次
                    val ax = buildString {
                        if (brightness != 0f) append(":brightness=$brightness")
                        if (contrast != 1f) append(":contrast=$contrast")
                        // The slider's -1..1 offset becomes an eq saturation factor around 1,
                        // clamped at 0; for example -0.4 gives 0.6, and -1 gives 0.
                        if (saturation != 0f) append(":saturation=${maxOf(0f, 1f + saturation)}")
                    }
                    // Each eq option was appended with a leading colon, so the first one is
                    // dropped to form "eq=brightness=...:contrast=...". When every slider sits at
                    // its neutral value, no eq node is added.
                    if (ax.isNotEmpty()) step("eq=${ax.substring(1)}", "c${idx++}")
                    // Warmth raises the red highlights by the value and lowers the blue highlights
                    // by the same amount.
                    if (warmth != 0f) { step("colorbalance=rh=$warmth:bh=${-warmth}", "c${idx++}") }
                    val nodes = parts.joinToString(",") { it.toString() }
                    // The output is taken from the final label, so if no adjustment is set, the
                    // unchanged c0 is exported.
                    val filter = "$nodes|v=$last"
                    val out = LavaCni.export(info.fd, context, "look", "mp4", filter, null, exportFps = 24, info.durMs)
                    msg = if (out.isNotEmpty()) "已导出 ${out.size.toFloat().mb()}：$out"
                          else "导出失败：${LavaCni.lastError.ifEmpty { "未生成文件" }}"
                }
            }
            if (msg.isNotEmpty()) ResultBox(msg)
        }
    }
}
