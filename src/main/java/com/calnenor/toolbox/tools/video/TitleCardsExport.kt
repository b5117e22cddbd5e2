/*
 * Joins optional head and tail image cards around a source video and exports the result. invoke
 * builds the clip list from the current head and tail states and encodes it to a temp MP4 through
 * VideoFx.export, forwarding progress. It then saves that file as a video under a name derived
 * from the source and returns three texts built from the export report.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.media.VideoFx
import com.calnenor.toolbox.ui.Outcome

/**
 * dur is the image hold in microseconds, as the imageDurationUs field it feeds. The head and tail
 * states are read when invoke runs, not when the object is built.
 */
internal class TitleCardsExport(
    private val source: MediaInfo, private val context: Context,
    private val headState: MutableState<Uri?>, private val dur: Long,
    private val tailState: MutableState<Uri?>) {
    suspend operator fun invoke(progress: (Float) -> Unit): Outcome<String> {
        val parts = buildList {
            // Head and tail images are held for the same clamped duration; the main clip keeps its
            // own length, and order is head, source, tail.
            headState.value?.let { add(VideoFx.Item(it, imageDurationUs = dur)) }
            add(VideoFx.Item(source.uri))
            tailState.value?.let { add(VideoFx.Item(it, imageDurationUs = dur)) }
        }
        // The current time in milliseconds goes into the temp name, so exports started at
        // different moments get different files.
        val out = Exporter.tempFile(context, "title_${System.currentTimeMillis()}.mp4")
        // Every clip is scaled toward 720 using the source's display size, so image cards match
        // the main video's frame.
        val report = VideoFx.export(context, VideoFx.Request(items = parts, videoEffects = listOf(VideoFx.scaleTo(720, source.displayWidth, source.displayHeight))), out, progress)
        // The saved name keeps the source name up to its last dot; a name without a dot is used
        // whole.
        val saved = Exporter.save(context, out, source.displayName.substringBeforeLast('.') + "_带片头.mp4", "video/mp4", ExportKind.VIDEO)
        // First text carries the saved location on a second line; the second omits it, and the
        // third is the saved value alone.
        return Outcome(
            "${TimeFormat.clock(report.durationMs)} · ${report.width}×${report.height} · ${TimeFormat.bytes(report.bytes)}\n$saved",
            "${TimeFormat.clock(report.durationMs)} · ${report.width}×${report.height} · ${TimeFormat.bytes(report.bytes)}", saved.toString(),
        )
    }
}
