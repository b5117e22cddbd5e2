/*
 * Decodes the span from a to b milliseconds into a timestamped WAV temp file and saves it through
 * Exporter. It returns the saved location with a detail line giving the span length and the temp
 * file's size.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context

import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.PcmAudio
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome

/**
 * 切段导出：把选中的时间段解码为 WAV 并保存。
 */
internal suspend fun trimExportAction(
    context: Context,
    info: MediaInfo,
    a: Long,
    b: Long,
    progress: (Float) -> Unit,
): Outcome<String> {
    val out = Exporter.tempFile(context, "cut_${System.currentTimeMillis()}.wav")
    PcmAudio.decodeToWav(context, info.uri, out, a to b, maxMinutes = 120, progress = progress)
    // A display name like "talk.mp3" becomes "talk_cut.wav"; a name without a dot is kept whole
    // before the suffix.
    val saved = Exporter.save(
        context, out,
        "${info.displayName.substringBeforeLast('.')}_cut.wav",
        "audio/wav",
        ExportKind.AUDIO,
    )
    return Outcome(
        value = saved.toString(),
        detail = "已导出 ${TimeFormat.clock(b - a)} · ${TimeFormat.bytes(out.length())}",
    )
}
