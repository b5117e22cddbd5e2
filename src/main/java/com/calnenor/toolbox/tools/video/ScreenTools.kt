/*
 * Registers one screen-recording tool and draws its Compose screen. The screen keeps three segment
 * indexes as local state and asks the system for capture consent through an activity-result
 * launcher. On approval, the callback turns those indexes into a long-edge cap, a frame rate and a
 * bitrate, and passes them to ScreenRecord.start. Whether recording is running, the elapsed time,
 * the size label, any error and the last exported URI are read from ScreenRecord on each
 * composition. A local hint string shows consent refusals and playback failures.
 */
package com.calnenor.toolbox.tools.video

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.ScreenRecord
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.ResultBox

/**
 * 屏幕录制。录不录得动、录了多久、录完导到哪了，都从 [ScreenRecord] 读。
 */
object ScreenTools {

    /**
     * Position matters here: the consent callback maps index 0, 1 and 2 to long-edge caps of 720,
     * 1080 and 2400. Reordering these labels without changing that mapping would pair a label with
     * the wrong number.
     */
    private val edges = listOf("720p", "1080p", "屏幕原始")
    /**
     * Index 0, 1 and 2 map to 15, 30 and 60 fps in the consent callback, so this order must match
     * it.
     */
    private val fpses = listOf("15 帧", "30 帧", "60 帧")
    private val rates = listOf("4 Mbps", "8 Mbps", "16 Mbps")

    /**
     * Holds a single descriptor whose content lambda renders Recorder.
     */
    val list = listOf(
        ToolDescriptor(
            id = "video.screenRecord",
            title = "屏幕录制",
            summary = "录本机屏幕成 MP4，可选清晰度、帧率和码率",
            category = Category.VIDEO,
            tier = Tier.MEDIA,
            keywords = listOf("录屏", "屏幕", "录制", "mp4", "screencast", "演示"),
            content = { Recorder() },
        ),
    )

    @Composable
    private fun Recorder() {
        val t = tokens()
        val context = LocalContext.current
        // This is null when the context is not an Activity. In that case the start button is
        // disabled and consentIntent is never built.
        val activity = context as? Activity

        // All three indexes start at 1, which means 1080 long edge, 30 fps and 8 Mbps until the
        // user picks otherwise.
        var edgeIdx by remember { mutableIntStateOf(1) }
        var fpsIdx by remember { mutableIntStateOf(1) }
        var brIdx by remember { mutableIntStateOf(1) }

        // An empty hint shows nothing, because it is only displayed when isNotBlank.
        var hint by remember { mutableStateOf("") }

        // The callback reads the indexes when the result arrives, so the settings passed to start
        // are whatever is selected at that moment.
        val consent = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { res ->
            val data = res.data
            // Recording starts only when the result is OK and the data is non-null. A cancel, or
            // OK with null data, falls through to the refusal hint.
            if (res.resultCode == Activity.RESULT_OK && data != null) {
                ScreenRecord.start(
                    context,
                    res.resultCode,
                    data,
                    maxEdge = when (edgeIdx) {
                        // For example, edgeIdx 0 passes maxEdge = 720, and edgeIdx 2 (screen
                        // original) passes 2400.
                        0 -> 720
                        1 -> 1080
                        else -> 2400
                    },
                    fps = when (fpsIdx) {
                        0 -> 15
                        1 -> 30
                        else -> 60
                    },
                    bitrateMbps = when (brIdx) {
                        // Same order rule as rates; e.g. brIdx 2 passes bitrateMbps = 16.
                        0 -> 4
                        1 -> 8
                        else -> 16
                    },
                )
                // Clears any earlier refusal or playback message once recording has started.
                hint = ""
            } else {
                hint = "没授权，录制没开始。系统那个框点「立即开始」才会开录。"
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GroupCard(title = "参数") {
                SettingRow(
                    title = "清晰度",
                    subtitle = "长边上限；选屏幕原始就按屏幕实际分辨率",
                    icon = "屏",
                    iconColor = AppleColors.orange,
                )
                SegmentedControl(items = edges, selected = edgeIdx, onSelect = { edgeIdx = it }, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

                SettingRow(title = "帧率", subtitle = "录演示 30 帧够了，60 帧更吃码率", icon = "速", iconColor = AppleColors.gray)
                SegmentedControl(items = fpses, selected = fpsIdx, onSelect = { fpsIdx = it }, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

                SettingRow(title = "码率", subtitle = "画面糊就往上调一档", icon = "码", iconColor = AppleColors.green)
                SegmentedControl(items = rates, selected = brIdx, onSelect = { brIdx = it }, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }

            GroupCard(title = "录制") {
                // This single read decides the title, subtitle, icon colour and which button is
                // shown below.
                val running = ScreenRecord.running
                SettingRow(
                    title = if (running) "正在录制" else "当前空闲",
                    subtitle = if (running) "已录 ${TimeFormat.clock(ScreenRecord.elapsedSec * 1000L, false)}" +
                        (if (ScreenRecord.sizeLabel.isNotBlank()) " · ${ScreenRecord.sizeLabel}" else "")
                    else "点下面的按钮，系统会先弹一次授权",
                    icon = "录",
                    iconColor = if (running) AppleColors.red else AppleColors.gray,
                    active = true,
                )
                Spacer(Modifier.height(6.dp))
                if (!running) {
                    PrimaryButton(
                        label = "开始录制",
                        enabled = activity != null,
                        onClick = {
                            if (activity != null) runCatching { consent.launch(ScreenRecord.consentIntent(activity)) }
                        },
                    )
                } else {
                    PrimaryButton(label = "停止并保存", onClick = { ScreenRecord.stop(context) }, destructive = true)
                }
                Spacer(Modifier.height(10.dp))
            }

            // An error from ScreenRecord and the local hint are shown independently, so both boxes
            // can appear together, with the error first.
            ScreenRecord.error?.let {
                ResultBox(it)
                Spacer(Modifier.height(10.dp))
            }
            if (hint.isNotBlank()) {
                ResultBox(hint)
                Spacer(Modifier.height(10.dp))
            }

            // Copying the URI into a local lets it smart-cast to non-null inside the block and be
            // captured by the open button's lambda.
            val out = ScreenRecord.lastExport
            if (out != null) {
                GroupCard(title = "这条录像") {
                    SettingRow(
                        title = "已存进相册",
                        subtitle = "Movies/糯叽工具箱",
                        value = TimeFormat.clock(ScreenRecord.elapsedSec * 1000L, false),
                        icon = "存",
                        iconColor = AppleColors.green,
                    )
                    Spacer(Modifier.height(6.dp))
                    PrimaryButton(
                        label = "打开看看",
                        onClick = {
                            val v = Intent(Intent.ACTION_VIEW).setDataAndType(out, "video/mp4")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            runCatching { context.startActivity(v) }.onFailure {
                                // Only the first 40 characters of the exception message are kept.
                                // A null message shows as the text null in this template.
                                hint = "没有能放 MP4 的应用：${it.message?.take(40)}"
                            }
                        },
                        secondary = true,
                    )
                    Spacer(Modifier.height(10.dp))
                }
            }

            // This note is always shown, whether or not a recording is running or has been
            // exported.
            Text(
                text = "只录画面，不录系统声音。想留声音就用「录音机」单独录一条。\n" +
                    "带保护标记的页面（银行、部分视频 App）会录成黑屏。",
                color = t.tertiaryLabel,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
    }
}
