/*
 * Re-encodes the fromUs..toUs span of one video into a temporary MP4, saves it as a video export
 * named after the source, and returns the saved URI with a size summary.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.media.VideoFx
import com.calnenor.toolbox.ui.Outcome

internal suspend fun exportPrecise(context: Context, info: MediaInfo, fromUs: Long, toUs: Long, cancel: MutableState<Boolean>, progress: (Float) -> Unit): Outcome<String> {
    val out = Exporter.tempFile(context, "precise_" + System.currentTimeMillis() + ".mp4")
    // The lambda reads cancel.value on each call, so it sees the current flag rather than a copy.
    val summary = VideoFx.export(context, VideoFx.Request(listOf(VideoFx.Item(info.uri, fromUs, toUs))), out, progress) { cancel.value }
    // Without a dot the whole name stays: clip.mov and clip both give clip_cut.mp4.
    val name = info.displayName.substringBeforeLast('.') + "_cut.mp4"
    val uri = Exporter.save(context, out, name, "video/mp4", ExportKind.VIDEO)
    return Outcome(uri.toString(), summary.width.toString() + "×" + summary.height + " · " + TimeFormat.bytes(summary.bytes), uri.toString())
}
