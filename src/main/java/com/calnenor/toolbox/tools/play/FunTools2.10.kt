package com.calnenor.toolbox.tools.play

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

class FunTools2 {

    /** 大阿卡纳：名称 + 正位释义 + 逆位释义。 */
    private data class Arcana(val name: String, val up: String, val rev: String)

    internal class Card(val name: String, val meaning: String, val reversed: Boolean)

    private class Picked(val uri: Uri, val name: String)

    /** 二维码方案。 */
    internal class QrPlan(val fg: Int, val bg: Int, val style: Int, val padCells: Int, val caption: String)

    /** 点击音：合成三种键盘/打字机的清脆声，在后台单线程里播放。 */
    internal class ClickPlayer {
        companion object {
            val KINDS = listOf("机械键盘", "老式打字机", "软膜键盘")

            fun synth(kind: Int, rate: Int): FloatArray {
                // Destructuring a List only works up to five components, so each row must hold
                // exactly five values.
                val (dur, pitchHz, decay, hiss, ring) = when (kind) {
                    0 -> listOf(0.055, 2300.0, 46.0, 0.55, 0.35)   // 机械键轴闭合
                    1 -> listOf(0.100, 780.0, 17.0, 0.80, 0.10)    // 打字机敲击铁臂
                    else -> listOf(0.045, 1500.0, 70.0, 0.18, 0.05) // 软膜防溅
                }
                // The floor of 8 samples keeps the clip non-empty even for a tiny rate or
                // duration.
                val n = (rate * dur).toInt().coerceAtLeast(8)
                val out = FloatArray(n)
                // A fixed seed per kind makes every synthesis of a given kind produce the same
                // noise, so each click sounds identical.
                val rnd = Random(kind + 24301L)
                for (i in 0 until n) {
                    val t = i.toDouble() / rate
                    // The linear ramp over the first 6 samples softens the onset, then exponential
                    // decay runs over the whole clip. For kind 0 at 44100 Hz, n = 2425 and the
                    // envelope falls to exp(-46) by the end.
                    val env = kotlin.math.exp(-decay * i / n) * minOf(1.0, i / 6.0)
                    // 噪声层（敲击瞬间的沙沙声）+ 一道瞬态音（触点震动的干净回响）。
                    val noise = (rnd.nextDouble() - 0.5) * hiss
                    val ping = sin(pitchHz * 2 * PI * t) * ring +
                        sin(0.22 * pitchHz * 2 * PI * t) * (if (kind == 1) 0.30 else 0.12)
                    out[i] = ((ping + noise) * env).coerceIn(-1.0, 1.0).toFloat()
                }
                return out
            }
        }

        @Volatile var kind = 0
        private var track: AudioTrack? = null
        @Volatile var gain = 0.45f
        private val rate = 44100
        private val clips = Array(KINDS.size) { synth(it, rate) }
        private val pool = Executors.newSingleThreadExecutor()

        fun click() {
            // Volatile settings are read once on the caller thread, so a queued click keeps the
            // values it was tapped with.
            val g = gain.coerceIn(0.02f, 1.0f)
            val k = kind.coerceIn(0, KINDS.lastIndex)
            pool.execute {
                val t = ensure() ?: return@execute
                val src = clips[k]
                val bytes = ByteArray(src.size * 2)
                for (i in src.indices) {
                    // Gain is applied per play, and the result is clamped to the 16-bit range.
                    val v = (src[i] * g * Short.MAX_VALUE).roundToInt().coerceIn(-32768, 32767)
                    // Samples are written little-endian, low byte first, to match
                    // ENCODING_PCM_16BIT.
                    bytes[i * 2] = (v and 0xFF).toByte()
                    bytes[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
                }
                runCatching { t.write(bytes, 0, bytes.size) }
            }
        }

        /**
         * This is only called from the single pool thread, so lazy creation needs no lock. On
         * failure the click is dropped and creation is retried on the next click.
         */
        private fun ensure(): AudioTrack? {
            track?.let { return it }
            val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                .coerceAtLeast(4096)
            val t = runCatching {
                AudioTrack(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                    AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                    min * 4, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE,
                )
            }.getOrNull() ?: return null
            runCatching { t.play() }
            track = t
            return t
        }

        fun release() {
            pool.shutdownNow()
            runCatching { track?.stop() }
            runCatching { track?.release() }
            track = null
        }
    }
}
