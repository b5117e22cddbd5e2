/*
 * Registers more video tools under "video." ids: five single-file re-encoders built by encodeTool,
 * the rest mapped by tool() to their own panels. An encodeTool screen picks a file into a Picked
 * holder, shows optional fields, and its button launches a coroutine that runs the job through
 * runQueued: build turns the MediaInfo into a VideoFx Request, VideoFx.export writes a temp MP4,
 * Exporter.save stores it, and resultLine formats the message. The busy and cancel state is shared
 * between the buttons and the running job. truncateOrLoop fits decoded PCM to a target length.
 */
package com.calnenor.toolbox.tools.video

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.AudioDsp.Pcm
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.media.VideoFx
import com.calnenor.toolbox.media.VideoFx.Item
import com.calnenor.toolbox.media.VideoFx.Request
import com.calnenor.toolbox.media.VideoFx.Summary
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMediaPicker
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.launch

object VideoTools2 {

    /**
     * For encodeTool entries, build runs only when an export starts and receives the picked file's
     * MediaInfo; suffix names both the temp file and the saved copy. Parameters are fixed per
     * tool: rotate always adds 90°, speed always asks for 1.5×, and convert targets HEVC at a
     * bitrate estimated from the source size and frame rate.
     */
    val list: List<ToolDescriptor> = listOf(
        encodeTool("compress", "视频压缩", "降分辨率 + 限码率重编码，H.264/H.265 可选",
            listOf("yiasuo", "压缩", "体积", "码率", "小一点"),
            suffix = "720p", button = "压缩并导出",
            fields = { CurrentBitrateCard(it) },
            build = { i -> Request(
                listOf(Item(i.uri)),
                listOf(VideoFx.scaleTo(720, i.width, i.height)),
                videoMimeType = "video/avc",
                videoBitrate = estimateBitrate(720, i.height, i.frameRate))
            }),
        encodeTool("convert", "视频格式转换", "H.264 ↔ H.265 重编码，容器统一 MP4",
            listOf("zhuanhuan", "格式", "hevc", "h264", "转码"),
            suffix = "h265", button = "转码并导出",
            build = { i -> Request(
                listOf(Item(i.uri)),
                videoMimeType = "video/hevc",
                videoBitrate = estimateBitrate(i.width, i.height, i.frameRate)) }),
        encodeTool("rotate", "视频旋转与校正", "把横拍竖拍的画面转正，90/180/270",
            listOf("xuanzhuan", "旋转", "转正", "方向"),
            suffix = "rot", button = "旋转并导出",
            fields = { Text("拍得歪了？按 90° 一格转，转到正为止。", color = tokens().secondaryLabel, modifier = Modifier.fillMaxWidth()) },
            build = { i -> Request(
                listOf(Item(i.uri)),
                listOf(VideoFx.rotate(90f)),
                removeAudio = false) }),
        encodeTool("portrait", "视频转竖屏", "中间裁一块 9:16，发竖屏平台",
            listOf("shuping", "竖屏", "9:16", "抖音"),
            suffix = "9x16", button = "裁成竖屏",
            build = { i ->
                val fx = VideoFx.toPortrait(i.displayWidth, i.displayHeight)
                Request(listOf(Item(i.uri)), fx, removeAudio = false) }),
        encodeTool("speed", "视频倍速", "0.5–4 倍速，声音用 Sonic 保音高",
            listOf("beisu", "倍速", "快放", "慢放", "变速"),
            suffix = "speed", button = "变速并导出",
            build = { i ->
                val (fx, factor) = VideoFx.speedEffects(1.5f)
                Request(listOf(Item(i.uri)), fx, factor) }),

        tool("trim-precise", "视频精确裁剪", "逐帧裁剪重编码，不受关键帧位置限制",
            listOf("cu-qie", "精确", "逐帧", "裁剪"), content = { VideoTrimPanel() },
        ),
        tool("extract-audio", "提取音频", "无损搬出音轨成 M4A；非 AAC 源解码成 WAV",
            listOf("tiqu", "音频", "提取", "m4a"), content = { ExtractAudioPanel() },
        ),
        tool("bgm", "添加背景音乐", "原声压低或不留，配乐循环叠上去，画面轨原样搬运",
            listOf("beijingyin", "配乐", "背景音乐", "混音", "mp3"), content = { BgmPanel() },
        ),
        tool("loudness", "视频响度正常化", "把响度拉到 -16 LUFS 附近，只换音轨不损画面",
            listOf("xiangdu", "响度", "正常化", "loudness"), content = { LoudnessPanel() },
        ),
        tool("sync", "音画同步偏移", "整条音轨前后挪，修口型不对",
            listOf("tongbu", "同步", "偏移", "口型"), content = { SyncPanel() },
        ),
        tool("watermark", "视频水印", "文字角标：位置、角度、透明度、时间范围",
            listOf("shuiyin", "水印", "角标", "署名"), content = { WatermarkPanel() },
        ),
        tool("srt", "SRT 硬字幕压制", "把字幕烧进画面，任何播放器都有字",
            listOf("zimu", "srt", "字幕", "压制", "burnin"), content = { SubtitlePanel() },
        ),
        tool("pip", "画中画", "第二个视频以小窗贴在主画面角落",
            listOf("pip", "画中画", "小窗", "反应"), content = { PipPanel() },
        ),
        tool("merge", "视频拼接合并", "两段顺序接起来，分辨率按第一段重编码",
            listOf("pinjie", "合并", "拼接", "接起来"), content = { MergePanel() },
        ),
        tool("slideshow", "图片序列合成视频", "一组照片按顺序播，每张停留可设",
            listOf("ppt", "幻灯", "图片合成", "相册视频"), content = { SlideshowPanel() },
        ),
        tool("lut", "视频调色 LUT", "内置滤镜 + 手调亮度对比饱和色温",
            listOf("diao", "lut", "调色", "滤镜"), content = { LutPanel() },
        ),

        tool("keyframe", "关键帧缩略图", "把所有 I 帧抓出来拼成一张联络表",
            listOf("guanjan", "关键帧", "缩略图", "contact"), content = { KeyframePanel() },
        ),
        tool("gif-frames", "GIF 拆帧", "动图逐帧导出 PNG，做素材或找关键画面",
            listOf("gif", "拆帧", "动图", "帧"), content = { GifFramesPanel() },
        ),
        tool("subtitle-shift", "字幕时间轴调整", "SRT / VTT 平移、按倍率缩放、合并重复行",
            listOf("zimu", "字幕", "时间轴", "srt"), content = { SubShiftPanel() },
        ),
    )

    /**
     * Category and tier are passed positionally here, and every id gains the "video." prefix.
     */
    private fun tool(id: String, title: String, summary: String,
                     keywords: List<String>,
                     content: @Composable () -> Unit): ToolDescriptor =
        ToolDescriptor("video.$id", title, summary, Category.VIDEO, Tier.MEDIA,
            keywords = keywords, content = content)

    class Picked {
        var uri: Uri? by mutableStateOf(null)
        var info: MediaInfo? by mutableStateOf(null)
    }

    /** 拿文件。`glyph`/`label` 换掉默认的「视」/「从相册或文件管理器里挑一个视频」。 */
    @Composable
    fun fileCard(p: Picked, glyph: String = "视",
                 label: String = "从相册或文件管理器里挑一个视频") {
        // The callback stores both uri and info; the row text switches from label to the file
        // summary once info is set.
        val pick = rememberMediaPicker { u, i -> p.uri = u; p.info = i }
        GroupCard {
            SettingRow(
                title = p.info?.displayName ?: "还没选文件",
                detail = p.info?.let { "${TimeFormat.clock(it.durationMs)} · ${it.resolution} · ${MediaInfo.shortCodecLabel(it.videoMime ?: it.audioMime)} · ${TimeFormat.bytes(it.sizeBytes)}" } ?: label,
                glyph = glyph, tint = AppleColors.accent(Category.VIDEO, tokens().dark), onClick = pick)
        }
    }

    /**
     * Estimates pixels × fps × 4 bits per second, then clamps the result to 0.6–12 Mbps. A
     * non-positive or infinite fps falls back to 30, and fractional rates are truncated, so 29.97
     * counts as 29. Example: 320×240 at 15 fps gives 76,800 × 15 × 8 / 2 = 4,608,000; 1920×1080 at
     * 30 fps gives 248,832,000, which is clamped to 12,000,000.
     */
    private fun estimateBitrate(width: Int, height: Int, fps: Double): Int {
        val f = if (fps <= 0.0 || fps.isInfinite()) 30.0 else fps
        val raw = (width.toLong() * height * f.toLong() * 8 / 2).toInt()
        return raw.coerceIn(600_000, 12_000_000)
    }

    private data class Built(val summary: Summary, val name: String, val uri: String,
                             val src: MediaInfo)

    /**
     * Returns audio exactly frames frames long with the same rate and channels. A non-positive
     * target or an equal length returns the input object itself. A longer source keeps only its
     * first channels × frames samples; a shorter one repeats from its start until full. Example:
     * stereo with 3 frames (6 samples) stretched to 4 frames (8 samples) copies all 6, then the
     * first 2 again.
     */
    fun truncateOrLoop(pcm: Pcm, frames: Int): Pcm {
        if (frames <= 0) return pcm
        if (pcm.frames == frames) return pcm
        val out = FloatArray(pcm.channels * frames)
        if (pcm.frames > frames) {
            // The copy length is capped by both arrays, so any part of out that samples cannot
            // fill stays zero.
            System.arraycopy(pcm.samples, 0, out, 0, minOf(out.size, pcm.samples.size))
        } else {
            var off = 0
            // An empty source leaves the tail silent instead of looping forever.
            while (off < out.size && pcm.samples.isNotEmpty()) {
                // Each pass copies the whole source, or only what still fits, starting at sample
                // 0; the last pass is cut short.
                val take = minOf(pcm.samples.size, out.size - off)
                System.arraycopy(pcm.samples, 0, out, off, take)
                off += take
            }
        }
        return Pcm(pcm.sampleRate, pcm.channels, out)
    }

    fun maxOf(a: Int, b: Int): Int = if (a > b) a else b

    /**
     * Ties return b; truncateOrLoop uses this for its copy lengths.
     */
    fun minOf(a: Int, b: Int): Int = if (a < b) a else b

    /** 单文件重编码工具的共用界面：选文件、参数区、导出按钮和结果卡片；
     * 各工具由 [build] 给出导出请求。 */
    private fun encodeTool(
        id: String,
        title: String,
        summary: String,
        keywords: List<String>,
        suffix: String = id,
        button: String = "开始处理",
        fields: @Composable (MediaInfo) -> Unit = {},
        build: (MediaInfo) -> Request,
    ): ToolDescriptor = tool(id, title, summary, keywords) {
        // The remembered Picked, message, busy and cancel values persist across recompositions;
        // rememberCoroutineScope cancels its jobs when this screen leaves composition.
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        val p = remember { Picked() }
        var msg by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        // Set by the cancel button and polled through the { cancel } lambda passed to
        // VideoFx.export.
        var cancel by remember { mutableStateOf(false) }

        Column {
            fileCard(p)
            // Tool-specific fields appear only once a file's info exists.
            p.info?.let { fields(it) }
            p.info?.let { info ->
                PrimaryButton(button, enabled = !busy) {
                    // busy disables the button until the job ends; clearing cancel keeps an
                    // earlier cancel press from affecting this run.
                    busy = true; cancel = false
                    msg = "排队中…"
                    scope.launch {
                        runCatching {
                            // onSuccess below destructures the result into (summary, name, uri),
                            // the same three values this block puts in the Outcome's Triple.
                            runQueued(title, info.displayName, button) { onProgress ->
                                val out = Exporter.tempFile(ctx, "${suffix}_${System.currentTimeMillis()}.mp4")
                                // build runs here, inside the job, with the info captured when the
                                // button was composed.
                                val s = VideoFx.export(ctx, build(info), out, onProgress) { cancel }
                                // Example: "clip.v2.mov" with suffix "720p" becomes
                                // "clip.v2_720p.mp4"; a name without a dot is kept whole.
                                val name = info.displayName.substringBeforeLast('.') + "_$suffix.mp4"
                                val u = Exporter.save(ctx, out, name, "video/mp4", ExportKind.VIDEO)
                                Outcome(Triple(s, name, u.toString()),
                                    "${s.width}×${s.height} · ${TimeFormat.bytes(s.bytes)}",
                                    u.toString())
                            }
                        }.onSuccess { (s, name, u) -> msg = resultLine(s, info, name, u) }
                            .onFailure { e ->
                                msg = when (e) {
                                    is InterruptedException -> "已取消"
                                    else -> "失败：${e.message ?: e.javaClass.simpleName}\n" +
                                        "重编码吃 CPU，长视频建议先裁一段再处理"
                                }
                            }
                            .also { busy = false }
                    }
                }
                // The cancel button exists only while a job is running.
                if (busy) PrimaryButton("取消", ghost = true) { cancel = true }
            }
            // msg holds the queue notice, result or error; nothing shows before the first run.
            if (msg.isNotEmpty()) ResultBox(msg)
        }
    }

    /** 整理结果卡片用的那一段文字。 */
    fun resultLine(s: Summary, src: MediaInfo, name: String, uri: String): String =
        "已导出 $name\n" +
            "${s.width}×${s.height} · ${TimeFormat.clock(s.durationMs)} · ${MediaInfo.shortCodecLabel(s.videoMime)}\n" +
            "画面 ${TimeFormat.bitrate(s.videoBitrate)} · ${TimeFormat.bytes(s.bytes)}" +
            "（原 ${TimeFormat.bytes(src.sizeBytes)}）\n" + uri
}
