/*
 * Read-only panel that lists a picked audio file's name, duration, codec, sample rate, channels,
 * bitrate and size. Each line is formatted by MediaInfo or TimeFormat.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.ResultBox

/**
 * Panel that shows a picked audio file's metadata; the result box is skipped until the picked
 * state holds info.
 */
@Composable internal fun AudioInfoTool() {
    // The picked state is remembered so the chosen file survives recomposition.
    val p = remember { AudioTools.Picked() }
    Column {
        AudioTools.fileCard(p)
        p.info?.let { i ->
            ResultBox(buildString {
                appendLine("文件　${i.displayName}"); appendLine("时长　${TimeFormat.clock(i.durationMs)}")
                appendLine("编码　${MediaInfo.shortCodecLabel(i.audioMime)}")
                // The raw sample rate is printed without formatting, so 44100 shows as "44100 Hz".
                appendLine("采样　${i.audioSampleRate} Hz")
                // A channel count of 0 is shown as a dash rather than "0 声道".
                appendLine("声道　" + when (i.audioChannels) { 1 -> "单声道"; 2 -> "立体声"; 0 -> "—"; else -> "${i.audioChannels} 声道" })
                appendLine("码率　${TimeFormat.bitrate(i.audioBitrate)}")
                // The last line uses append rather than appendLine, so the text does not end with
                // an empty line.
                append("体积　${TimeFormat.bytes(i.sizeBytes)}")
            })
        }
    }
}
