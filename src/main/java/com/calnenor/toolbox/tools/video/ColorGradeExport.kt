/*
 * Renders the chosen video with color effects and saves the result. invoke turns the preset index
 * into a fixed effect list, appends the effects built from the manual slider values, exports the
 * single clip to a temporary file, then saves it under a new name and reports its size. The states
 * are read once at the start of invoke.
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

internal class ColorGradeExport(
    private val context: Context,
    private val info: MediaInfo,
    private val look: MutableState<Int>,
    private val brightness: MutableFloatState,
    private val contrast: MutableFloatState,
    private val saturation: MutableFloatState,
    private val warmth: MutableFloatState,
) {
    suspend operator fun invoke(onProgress: (Float) -> Unit): Outcome<String> {
        // Index 0, or any value outside 1 to 5, adds no preset effects.
        val preset = when (look.value) {
            1 -> VideoFx.colorEffects(0.04f, 1.12f, 0.15f)
            2 -> VideoFx.colorEffects(-0.02f, 1.18f, -0.10f, warmth = 0.10f)
            3 -> VideoFx.colorEffects(contrast = 1.10f, saturation = -0.20f, warmth = -0.14f)
            4 -> VideoFx.colorEffects(0.05f, saturation = 0.20f, warmth = 0.16f)
            5 -> VideoFx.colorEffects(contrast = 1.25f, saturation = -1f)
            else -> emptyList()
        }
        // The manual effects follow the preset effects in the combined list, so a preset and
        // nonzero sliders both apply.
        val manual = VideoFx.colorEffects(brightness.floatValue, contrast.floatValue, saturation.floatValue, 0f, warmth.floatValue)
        // The millisecond timestamp keeps separate exports from sharing one temp file name.
        val out = Exporter.tempFile(context, "lut_${System.currentTimeMillis()}.mp4")
        val stats = VideoFx.export(context, VideoFx.Request(listOf(VideoFx.Item(info.uri)), preset + manual), out, onProgress)
        // substringBeforeLast('.') drops the extension, so "trip.mov" becomes "trip_调色.mp4"; a
        // name with no dot is kept whole.
        val saved = Exporter.save(context, out, "${info.displayName.substringBeforeLast('.')}_调色.mp4", "video/mp4", ExportKind.VIDEO)
        // The result holds the saved location, a "width×height · size" summary and the location
        // again as text.
        return Outcome("${saved}", "${stats.width}×${stats.height} · ${TimeFormat.bytes(stats.bytes)}", saved.toString())
    }
}
