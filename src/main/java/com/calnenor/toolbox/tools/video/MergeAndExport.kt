/*
 * Concatenates the main and secondary videos into one MP4. A VideoFx request is exported to a temp
 * file, with progress sent to the callback. The file is then saved as a video, and an Outcome
 * carries its uri plus duration and size text.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.media.VideoFx
import com.calnenor.toolbox.ui.Outcome

internal suspend fun VideoTools2.mergeAndExport(
  progress: (Float) -> Unit,
  context: Context,
  mainPicked: VideoTools2.Picked,
  subPicked: VideoTools2.Picked,
): Outcome<String> = run {
    val out = Exporter.tempFile(context, "merge_" + System.currentTimeMillis() + ".mp4")
    // Both info values must be non-null, or the !! throws. Items run main first, then sub, and the
    // single scale effect takes its dimensions from the main video's display width and height.
    val req = VideoFx.Request(
        items = listOf(
            VideoFx.Item(uri = mainPicked.info!!.uri),
            VideoFx.Item(uri = subPicked.info!!.uri)
        ),
        videoEffects = listOf(
            VideoFx.scaleTo(
                VideoTools2.minOf(1280, VideoTools2.maxOf(mainPicked.info!!.displayWidth, 480)),
                mainPicked.info!!.displayWidth,
                mainPicked.info!!.displayHeight
            )
        )
    )

    val stats = VideoFx.export(context, req, out, progress)
    // This runs only after export has returned, because save is given the temp file that export
    // wrote. The timestamp in the name keeps separate runs from clashing.
    val uri = Exporter.save(
        context,
        out,
        "示例_拼接_" + System.currentTimeMillis() + ".mp4",
        "video/mp4",
        kind = ExportKind.VIDEO
    )
    Outcome(
        value = uri.toString(),
        detail = TimeFormat.clock(stats.durationMs) + " · " + TimeFormat.bytes(stats.bytes),
        uri = uri.toString()
    )
}
