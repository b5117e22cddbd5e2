/*
 * Adds a music bed under a video: the video's own audio, if it decodes, is scaled by the voice
 * slider, then the music is cut or looped to match, weighted, mixed, optionally faded, written to
 * a temporary WAV and muxed into a temporary MP4 that is saved. Slider states are read while the
 * queued task runs, and the outcome text lands in msgState.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.AudioDsp
import com.calnenor.toolbox.media.AudioEncode
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.PcmAudio
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * 给视频加背景音乐：解码原声 + 配乐 → 增益/淡出 → 混音 → 写 wav → 复用进 mp4。
 * 结果或失败原因写入 [msgState]。
 */
class AddBackgroundMusicJob(
    private val video: VideoTools2.Picked,
    private val music: VideoTools2.Picked,
    private val context: Context,
    private val keepVoiceState: MutableFloatState,
    private val musicGainState: MutableFloatState,
    private val fadeState: MutableState<Boolean>,
    private val msgState: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.runCatching {
            // video.info and music.info must be set beforehand; a null makes !! throw, and
            // runCatching turns that into a failure message.
            runQueued("添加背景音乐", video.info!!.displayName, "配乐 ${music.info!!.displayName}") { progress ->
                val v = video.info!!
                val m = music.info!!
                progress(0.05f)
                // 原声：解码失败就当纯配乐
                val voice = runCatching { AudioDsp.decode(context, v.uri) }.getOrNull()
                    ?.let { AudioDsp.gain(it, keepVoiceState.floatValue) }
                progress(0.3f)
                var bed = AudioDsp.decode(context, m.uri)
                progress(0.5f)
                // Target length in music-rate frames, e.g. 441000 voice frames at 44100 Hz with
                // 48000 Hz music gives 480000; with no voice, 10_000_000 µs gives 480000 too.
                val frames = voice?.let { (it.frames.toLong() * bed.sampleRate / it.sampleRate).toInt() } ?: (v.durationUs / 1_000_000.0 * bed.sampleRate).toInt()
                bed = VideoTools2.truncateOrLoop(bed, frames)
                // Voice already carries its slider gain, so it enters the mix at weight 1.
                val mixed = AudioDsp.mix(listOf(bed to musicGainState.floatValue) + listOfNotNull(voice?.let { it to 1f }))
                // Measured before the fade, for the summary line.
                val secs = mixed.frames.toDouble() / mixed.sampleRate
                val finalPcm = if (fadeState.value) AudioDsp.fade(mixed, 0.05f, 1.5f) else mixed
                progress(0.7f)
                val wav = Exporter.tempFile(context, "bgm_${System.currentTimeMillis()}.wav")
                AudioDsp.writeWav(wav, finalPcm)
                val picked = Exporter.tempFile(context, "bgm_${System.currentTimeMillis()}.mp4")
                // Mux progress 0..1 maps onto 0.7..1.0, e.g. p = 0.5 reports 0.85.
                AudioEncode.muxWithVideo(context, v.uri, wav, picked) { p -> progress(0.7f + p * 0.3f) }
                // "clip.mov" becomes "clip_配乐.mp4"; a name without a dot is kept whole.
                val saved = Exporter.save(context, file = picked, displayName = v.displayName.substringBeforeLast('.') + "_配乐.mp4", mime = "video/mp4", kind = ExportKind.VIDEO)
                val one = "配乐 ${TimeFormat.clock((secs * 1000).toLong())} · 原声 ${(keepVoiceState.floatValue * 100).roundToInt()}%"
                Outcome("$one\n$saved", one)
            }
        }.onSuccess { msgState.value = "已合成\n$it" }
            .onFailure { e ->
                msgState.value = when (e) {
                    // 解码不支持时给出原因与建议
                    is PcmAudio.Unsupported -> "失败：${e.reason}\n${e.suggestion ?: "换一段素材再试"}"
                    else -> "失败：${e.message ?: e.javaClass.simpleName}"
                }
            }
    }
}
