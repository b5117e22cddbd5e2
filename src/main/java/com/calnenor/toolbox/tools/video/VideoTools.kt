/*
 * Registers five video tools as ToolDescriptors with "video."-prefixed ids, category VIDEO and
 * tier MEDIA; each descriptor stores a composable lambda that builds the tool's screen. The info
 * and meta screens each keep a remembered Picked holder that fileCard fills from the media picker
 * callback. Its fields are Compose state, so a pick recomposes the screen, which then shows either
 * the describe summary or the embedded tags and a decoded cover.
 */
package com.calnenor.toolbox.tools.video

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMediaPicker

/**
 * 视频类工具（Category.VIDEO / Tier.MEDIA）。
 *
 *  - info    视频信息：时长 / 码率 / 编码 / 帧率 / 轨道
 *  - meta    视频元数据：标题、作者、方向、封面等内嵌标签
 *  - frames  抽帧导出：按时间点取帧，导出 PNG 到相册
 *  - trim    裁剪：按时间区间无损重封装，剪切点对齐关键帧
 *  - gif     视频转 GIF：区间采样、216 色调色
 */
object VideoTools {

    /**
     * Keywords mix pinyin, Chinese and English search terms; tool() turns "info" into
     * "video.info", and the trailing lambda is only stored here, so no screen is composed while
     * the list is built.
     */
    val list: List<ToolDescriptor> = listOf(
        tool("info", "视频信息", "时长 / 码率 / 编码 / 帧率 / 轨道，秒级返回",
            listOf("spxx", "xinxi", "码率", "帧率", "info"),
        ) { VideoInfoTool() },
        tool("meta", "视频元数据查看", "标题、作者、方向、封面等内嵌标签",
            listOf("yuanshuju", "metadata", "标签", "封面")) { VideoMetaTool() },
        tool("frames", "抽帧导出图片", "按时间点取帧，导出 PNG 到相册",
            listOf("chaozhen", "zhen", "帧", "截图", "封面")) { FrameExportTool() },
        tool("trim", "视频裁剪", "时间段裁切，无损重封装，剪切点对齐关键帧",
            listOf("jianji", "caizhi", "裁剪", "剪", "截取")) { VideoTrimTool() },
        tool("gif", "视频转 GIF", "区间采样 + 216 色调色，可直接发群",
            listOf("gif", "dongtu", "动图", "转换")) { VideoToGifTool() },
    )

    /** video 工具统一用 Tier.MEDIA，category 填 Category.VIDEO。 */
    private fun tool(
        id: String,
        title: String,
        summary: String,
        keywords: List<String>,
        content: @Composable () -> Unit,
    ) = ToolDescriptor(
        id = "video.$id",
        title = title,
        summary = summary,
        category = Category.VIDEO,
        tier = Tier.MEDIA,
        keywords = keywords,
        content = content,
    )

    // ---- 视频选取卡 ----

    /** 选中的视频及其信息。 */
    internal class Picked {
        // Both fields start null and are Compose state, so the picker callback's assignments
        // recompose whatever reads them.
        var uri by mutableStateOf<Uri?>(null)
        var info by mutableStateOf<MediaInfo?>(null)
    }

    /**
     * One tappable row shows placeholder text before a pick, then the name plus duration,
     * resolution, codec and size; tapping opens the picker, whose callback writes uri and info
     * into the caller's Picked.
     */
    @Composable
    internal fun fileCard(p: Picked, mime: Array<String> = arrayOf("video/*")) {
        val context = LocalContext.current
        val pickVideo = rememberMediaPicker { uri, info -> p.uri = uri; p.info = info }

        GroupCard {
            // The codec label falls back to the audio MIME when the video MIME is null.
            SettingRow(
                title = p.info?.displayName ?: "还没选文件",
                detail = p.info?.let {
                    "${TimeFormat.clock(it.durationMs)} · ${it.resolution} · " +
                            "${MediaInfo.shortCodecLabel(it.videoMime ?: it.audioMime)} · ${TimeFormat.bytes(it.sizeBytes)}"
                } ?: "从相册或文件管理器里挑一个",
                badge = "视",
                tint = AppleColors.accent(Category.VIDEO, tokens().dark),
                onClick = pickVideo,
            )
        }
    }

    /** 信息摘要文本。 */
    private fun describe(i: MediaInfo): String = buildString {
        appendLine("文件　${i.displayName}")
        appendLine("时长　${TimeFormat.clock(i.durationMs)}")
        appendLine("画面　${i.resolution} · ${i.frameRateLabel} · 旋转 ${i.rotationDegrees}°")
        appendLine("视频　${MediaInfo.shortCodecLabel(i.videoMime)} · ${i.videoBitrateLabel}")
        appendLine("音频　${MediaInfo.shortCodecLabel(i.audioMime)} · ${i.audioChannels} 声道 · ${i.audioSampleRate} Hz")
        appendLine("总码率　${TimeFormat.bitrate(i.overallBitrate)}")
        // append rather than appendLine, so the summary ends without a trailing newline.
        append("体积　${TimeFormat.bytes(i.sizeBytes)}")
    }

    /** 视频信息：选一个文件，列出 [describe] 的摘要。 */
    @Composable
    private fun VideoInfoTool() {
        // remember keeps the same Picked across recompositions, so the chosen file stays while
        // this screen is shown.
        val p = remember { Picked() }
        Column {
            fileCard(p)
            p.info?.let { ResultBox(describe(it)) }
        }
    }

    /** 元数据：内嵌标签逐条列出，带封面时显示封面。 */
    @Composable
    private fun VideoMetaTool() {
        val p = remember { Picked() }
        Column {
            fileCard(p)
            // Until info exists only the picker card is drawn; return@Column leaves just this
            // column's lambda.
            val i = p.info ?: return@Column
            GroupCard {
                SettingRow("方向", value = "${i.rotationDegrees}°")
                // One row per tag pair, key as label and value on the right; the placeholder row
                // below appears only when there are no tags.
                i.tags.forEach { (k, v) -> SettingRow(k, value = v) }
                if (i.tags.isEmpty()) SettingRow("内嵌标签", value = "没有")
            }
            // Keyed on i, so the thumbnail bytes are decoded once per picked file, not on every
            // recomposition; decodeByteArray gives null for bytes it cannot decode, which hides
            // the cover card like a missing thumbnail.
            val cover = remember(i) { i.thumbBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
            if (cover != null) GroupCard("封面") {
                Image(cover.asImageBitmap(), "封面", Modifier.fillMaxWidth().padding(12.dp))
            }
        }
    }
}

/**
 * b is returned whenever a > b is false, which covers ties and any NaN operand.
 */
private fun maxOf(a: Float, b: Float): Float {
    return if (a > b) {
        a
    } else {
        b
    }
}

/**
 * b is returned for ties and whenever either value is NaN.
 */
private fun minOf(a: Float, b: Float): Float {
    return if (a < b) {
        a
    } else {
        b
    }
}
