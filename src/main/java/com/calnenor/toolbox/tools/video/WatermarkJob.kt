/*
 * Burns a text watermark into a video and saves the result, reporting success or failure through
 * msg. The text is drawn as a bitmap, placed by the chosen position index, and overlaid for the
 * whole duration. The video is then exported to a temp file and saved under a derived name, with
 * runQueued supplying the onProgress callback that the export uses.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.media.VideoFx
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued
import kotlin.math.roundToInt

internal suspend fun runWatermarkJob(
    info: MediaInfo,
    positions: List<String>,
    text: MutableState<String>,
    pos: MutableState<Int>,
    context: Context,
    scale: MutableFloatState,
    alpha: MutableFloatState,
    msg: MutableState<String>,
) {
    runCatching {
        val displayName = info.displayName
        // positions is indexed directly, so an out-of-range pos.value throws here and runCatching
        // turns it into the failure message.
        val subtitle = text.value + " · " + positions[pos.value]
        // The bitmap is the display width times scale wide, e.g. 1080 × 0.5 = 540, with a text
        // size of 3.5% of the larger side, e.g. 1920 → 67.2.
        runQueued("视频水印", displayName, subtitle) { onProgress ->
            val bitmap = VideoFx.textBitmap(
                text.value,
                (info.displayWidth * scale.floatValue).roundToInt(),
                VideoTools2.maxOf(info.displayWidth, info.displayHeight) * 0.035f,
                android.graphics.Color.WHITE
            )
            // Frame position to overlay anchor, per watermark position; anything else falls back to the last one
            val anchors = listOf(
                (0.16f to 0.1f) to (0f to 0f),
                (0.84f to 0.1f) to (1f to 0f),
                (0.5f to 0.5f) to (0.5f to 0.5f),
                (0.16f to 0.9f) to (0f to 1f),
                (0.84f to 0.9f) to (1f to 1f)
            )
            // Any index outside the five entries, e.g. 7, uses the bottom-right pair.
            val anchor = anchors.getOrElse(pos.value) { anchors.last() }
            // The cue spans from 0 to durationUs, so the watermark appears on every frame.
            val cues = listOf(VideoFx.Cue(0, info.durationUs, bitmap, VideoFx.overlaySettings(
                anchor.first, anchor.second, alpha = alpha.floatValue)))
            val out = Exporter.tempFile(context, "wm_${System.currentTimeMillis()}.mp4")
            val summary = VideoFx.export(context, VideoFx.Request(items = listOf(VideoFx.Item(info.uri)),
                videoEffects = listOf(VideoFx.overlayEffect(cues))), out, onProgress)
            // substringBeforeLast('.') keeps a name without a dot whole, so "clip.mov" becomes
            // "clip" plus the suffix and ".mp4".
            val saved = Exporter.save(context, out, info.displayName.substringBeforeLast('.') + "_水印.mp4",
                "video/mp4", ExportKind.VIDEO)
            Outcome(saved.toString(), "${summary.width}×${summary.height} · ${TimeFormat.bytes(summary.bytes)}",
                saved.toString())
        }
    }.onSuccess { msg.value = "已导出带水印的视频\n$it" }.onFailure { msg.value = "失败：${it.message}" }
}
