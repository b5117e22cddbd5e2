/*
 * Registers the audio tools and holds the pieces they share: a file-picking card, a single
 * process-wide MediaPlayer slot and the playback speed steps. The card writes the chosen uri and
 * probe result into a Picked object, whose fields are Compose state, so composables reading them
 * redraw. PlayerHolder.release tears the shared player down step by step, then clears both fields.
 */
package com.calnenor.toolbox.tools.audio

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.rememberMediaPicker

/**
 * 音频（Audio）工具包：信息、格式转换、音量、裁剪、本地播放。
 */
object AudioTools {

    val list: List<ToolDescriptor> = listOf(
        tool(
            "info", "音频信息", "采样率 / 位深 / 声道 / 时长 / 码率",
            listOf("ypxx", "xinxi", "采样率", "声道", "info"),
        ) { AudioInfoTool() },
        tool(
            "convert", "音频格式转换", "解码导出 WAV；AAC 源可无损转出 M4A",
            listOf("geshi", "zhuanhuan", "wav", "m4a", "格式"),
        ) { AudioConvertTool() },
        tool(
            "volume", "音量调整", "0–400% 线性增益，可选淡入淡出",
            listOf("yinliang", "volume", "增益", "变大"),
        ) { AudioGainTool() },
        tool(
            "cut", "音频裁剪", "掐头去尾，导出 WAV",
            listOf("caiqie", "qiandao", "裁剪", "片段", "铃声"),
        ) { AudioCutTool() },
        tool(
            "player", "本地播放器", "播放手机里的音频，0.5–2 倍速",
            listOf("bofang", "player", "音乐", "播放", "倍速"),
        ) { AudioPlayerTool() },
    )

    /**
     * Every tool gets category AUDIO and tier MEDIA, and its id is prefixed, so "cut" becomes
     * "audio.cut".
     */
    private fun tool(
        id: String,
        title: String,
        summary: String,
        keywords: List<String>,
        content: @Composable () -> Unit,
    ) = ToolDescriptor(
        id = "audio.$id",
        title = title,
        summary = summary,
        category = Category.AUDIO,
        tier = Tier.MEDIA,
        keywords = keywords,
        content = content,
    )

    /**
     * 共用的「挑一个文件」一卡：选中后把 uri 和探针结果写进 [p]，并显示文件摘要。
     */
    @Composable
    fun fileCard(
        p: Picked,
    ) {
        // The picker callback sets both state fields, which makes the row below recompose with the
        // new title and subtitle.
        val onPick = rememberMediaPicker { uri, info -> p.uri = uri; p.info = info }
        GroupCard {
            // The summary subtitle is built only when probe info exists; with null info the row
            // shows the prompt text instead.
            SettingRow(
                title = p.info?.displayName ?: "还没选文件",
                subtitle = p.info?.let {
                    "${TimeFormat.clock(it.durationMs)} · ${MediaInfo.shortCodecLabel(it.audioMime)} · " +
                        "${it.audioSampleRate} Hz · ${it.audioChannels} 声道 · ${TimeFormat.bytes(it.sizeBytes)}"
                } ?: "挑一个音频，或带音轨的视频",
                icon = "音",
                iconColor = AppleColors.accent(Category.AUDIO, tokens().dark),
                onClick = onPick,
            )
        }
    }

    /** 「挑一个源文件」一卡的状态（uri + 探针结果）。 */
    class Picked {
        /**
         * Backed by mutableStateOf, so composables that read these fields recompose when they
         * change.
         */
        var uri: Uri? by mutableStateOf(null)
        var info: MediaInfo? by mutableStateOf(null)
    }

    /**
     * 全局共用的 MediaPlayer 实例及其当前播放的 uri。
     */
    internal object PlayerHolder {
        @Volatile var current: MediaPlayer? = null
        @Volatile var uri: String? = null

        /** 暂停、重置并释放当前播放器，清空记录。 */
        fun release() {
            // Each teardown step has its own runCatching, so an exception from pause or reset does
            // not skip the later steps.
            runCatching { if (current?.isPlaying == true) current?.pause() }
            runCatching { current?.reset() }
            runCatching { current?.release() }
            // Runs after the guarded steps, so both fields are cleared even if release threw.
            current = null
            uri = null
        }
    }
}

/** 播放器倍速档位，[SPEED_LABELS] 与之一一对应。 */
internal val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
/**
 * Must stay index-aligned with SPEEDS: index 2 is 1f and "1×".
 */
internal val SPEED_LABELS = listOf("0.5×", "0.75×", "1×", "1.25×", "1.5×", "2×")

/** 给播放器设倍速；不支持变速的机型上设不上就算了。 */
internal fun applySpeed(mp: MediaPlayer, speed: Float) {
    // Copies the current params with the new speed and sets them back; any exception is swallowed
    // and the speed stays as it was.
    runCatching { mp.playbackParams = mp.playbackParams.setSpeed(speed) }
}
