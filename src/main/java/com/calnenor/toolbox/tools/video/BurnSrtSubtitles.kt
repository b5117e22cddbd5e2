/*
 * Parses SRT text, shifts every cue by a user offset, renders each cue as a text bitmap overlay
 * and exports the source video with those overlays burned in, then saves the MP4. The export runs
 * through runQueued with progress reporting, and success or any thrown error ends up as text in
 * msg.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.Subtitles
import com.calnenor.toolbox.media.VideoFx
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued
import kotlin.math.roundToInt

internal suspend fun burnSrtSubtitles(srt: MutableState<String>, msg: MutableState<String>, shift: MutableState<String>, info: MediaInfo, context: Context, sizeIdx: MutableState<Int>) {
    val raw = Subtitles.parse(srt.value)
    // With no parsed cues the user sees the expected format and nothing is exported.
    if (raw.isEmpty()) { msg.value = "没解析出字幕条目。\n格式要求：序号行 + 00:00:01,000 --> 00:00:04,000 + 正文 + 空行"; return }
    // Offset is entered in milliseconds, cues are shifted in microseconds
    val s = Subtitles.shift(raw, (shift.value.toLongOrNull() ?: 0L) * 1000)
    // A non-numeric offset counts as zero; "1500" becomes 1,500,000 µs.
    val r = kotlin.runCatching {
        runQueued("SRT 硬字幕压制", info.displayName, "${s.size} 条字幕") { progress ->
            val edge = VideoTools2.maxOf(info.displayWidth, info.displayHeight)
            // Text height is a fraction of the longest display edge; a 1920 edge at index 1 gives
            // about 73 px.
            val hpx = listOf(0.028f, 0.038f, 0.05f)[sizeIdx.value]
            // Each bitmap is limited to 92% of the display width.
            val cues = s.map { sub -> VideoFx.Cue(sub.startUs, sub.endUs, VideoFx.textBitmap(sub.text, (info.displayWidth * 0.92f).roundToInt(), edge * hpx), VideoFx.overlaySettings(0.5f to .88f, 0.5f to .5f)) }
            val tmp = Exporter.tempFile(context, "sub_${System.currentTimeMillis()}.mp4")
            val size = VideoFx.export(context, VideoFx.Request(listOf(VideoFx.Item(info.uri)), listOf(VideoFx.overlayEffect(cues))), tmp, progress)
            // The extension is dropped from the source name, so "clip.mov" saves as "clip_字幕.mp4".
            val out = Exporter.save(context, tmp, "${info.displayName.substringBeforeLast('.')}_字幕.mp4", "video/mp4", ExportKind.VIDEO)
            Outcome(out.toString(), "${cues.size} 条 · ${size.width}×${size.height}", out.toString())
        }
    }
    r.onSuccess { msg.value = "已压制\n$it" }
    r.onFailure { msg.value = "失败：${it.message}\n字幕条数多的时候逐条贴图层会变慢，先用「字幕时间轴调整」合并重复行" }
}
