/*
 * Makes a picture-in-picture video by capturing frames of a second clip as bitmaps, pinning them
 * over a main clip near a chosen corner, and saving the result as an MP4. runPipExport does this
 * inside runQueued. Frame capture fills the first 30% of progress, and the export then gets the
 * same progress callback directly. Success and failure are reported only through msg.
 * pictureInPicture runs it with a fresh message state and returns that text.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.PipCues
import com.calnenor.toolbox.media.VideoFx
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued
import kotlin.math.roundToInt

internal suspend fun runPipExport(
    main: VideoTools2.Picked, sub: VideoTools2.Picked, context: Context,
    size: MutableFloatState, corner: MutableState<Int>, msg: MutableState<String?>,
) {
    runCatching {
        runQueued(
            "画中画", main.info!!.displayName,
            "小窗 ${sub.info!!.displayName}",
        ) { progress ->
            val info = main.info!!
            val pip = sub.info!!
            val frames = PipCues.build(
                context, pip.uri, info.durationUs,
                info.displayWidth,
                (info.displayWidth * size.floatValue).roundToInt(),
                onProgress = { progress(0.3f * it) },
            )
            require(frames.isNotEmpty()) {
                "小窗视频一帧都没抓到，换个文件试试"
            }
            // Position in the frame, then the point of the overlay pinned there
            val anchor = when (corner.value) {
                0 -> (0.82f to 0.16f) to (1f to 0f)
                1 -> (0.18f to 0.16f) to (0f to 0f)
                2 -> (0.82f to 0.84f) to (1f to 1f)
                else -> (0.18f to 0.84f) to (0f to 1f)
            }
            val settings = VideoFx.overlaySettings(anchor.first, anchor.second)
            // All cues share one settings object, and each keeps its frame's start and end time.
            val cues = frames.map { f ->
                VideoFx.Cue(f.startUs, f.endUs, f.bitmap, settings)
            }

            val out = Exporter.tempFile(context, "pip_${System.currentTimeMillis()}.mp4")
            val request = VideoFx.Request(
                listOf(VideoFx.Item(info.uri)),
                listOf(VideoFx.overlayEffect(cues)),
            )
            val result = VideoFx.export(context, request, out, progress)
            // For example, "clip.mov" becomes "clip_pip.mp4", and a name without a dot is kept
            // whole.
            val name = info.displayName.substringBeforeLast('.') + "_pip.mp4"
            val uri = Exporter.save(context, out, name, "video/mp4", ExportKind.VIDEO)
            Outcome(
                uri.toString(),
                "${cues.size} 帧小窗 · ${result.width}×${result.height}",
                uri.toString(),
            )
        }
    }.onSuccess { msg.value = "已合成\n$it" }
        .onFailure {
            msg.value = "失败：${it.message}\n小窗是逐帧抓图贴上去的，长视频很慢：建议先各裁 20 秒"
        }
}

/** 画中画：按界面上的小窗位置和大小交给 [runPipExport]，返回结果文字。 */
internal suspend fun VideoTools2.pictureInPicture(
    context: Context, main: VideoTools2.Picked, sub: VideoTools2.Picked,
    corner: MutableState<Int>, size: MutableFloatState,
): String {
    val msg = mutableStateOf<String?>(null)
    runPipExport(main, sub, context, size, corner, msg)
    // runCatching reaches onSuccess or onFailure, so msg is always set here.
    return msg.value.orEmpty()
}
