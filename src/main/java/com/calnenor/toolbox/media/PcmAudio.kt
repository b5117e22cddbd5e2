package com.calnenor.toolbox.media

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.min
import kotlin.math.roundToInt

/** 音频解码成 PCM / WAV。 */
object PcmAudio {

    /** 这段素材解不了：[reason] 说为什么，[suggestion] 说换什么再试。 */
    class Unsupported(val reason: String, val suggestion: String) : Exception(reason)

    /**
     * 解码成 16-bit WAV 写进 [out]，边解边写，内存只占一块缓冲。[range] 是起止毫秒，null 为整段；
     * 结果超过 [maxMinutes] 分钟时抛 [Unsupported]。[gain] 为线性增益，[fadeMs] 毫秒的淡入和淡出。
     */
    fun decodeToWav(
        context: Context,
        uri: Uri,
        out: File,
        range: Pair<Long, Long>? = null,
        maxMinutes: Int = 60,
        gain: Float = 1f,
        fadeMs: Int = 0,
        progress: (Float) -> Unit = {},
    ) {
        val startUs = (range?.first ?: 0L) * 1000
        val endUs = range?.let { it.second * 1000 } ?: Long.MAX_VALUE
        var rate = 44100
        var ch = 1
        var frames = 0L
        RandomAccessFile(out, "rw").use { raf ->
            raf.setLength(0)
            raf.seek(Wav.HEADER_BYTES.toLong())
            var bytes = ByteArray(0)
            AudioDsp.decodeStream(context, uri, startUs, endUs, { r, c -> rate = r; ch = c }, progress) { chunk, n ->
                if ((frames + n / ch) > maxMinutes * 60L * rate) {
                    throw Unsupported("超过 $maxMinutes 分钟，WAV 会大得没法用", "先用「音频裁剪」截一段再转")
                }
                val fadeIn = fadeMs.toLong() * rate / 1000
                if (bytes.size < n * 2) bytes = ByteArray(n * 2)
                for (i in 0 until n) {
                    val f = frames + i / ch
                    val g = if (f < fadeIn) gain * f / fadeIn else gain
                    val v = (chunk[i] * g * 32768f).roundToInt().coerceIn(-32768, 32767)
                    bytes[i * 2] = (v and 0xFF).toByte(); bytes[i * 2 + 1] = (v shr 8 and 0xFF).toByte()
                }
                raf.write(bytes, 0, n * 2)
                frames += n / ch
            }
            // The fade-out needs the final length, so the tail is read back and rewritten in place.
            val fo = min(frames, fadeMs.toLong() * rate / 1000).toInt()
            if (fo > 0) {
                val tail = ByteArray(fo * ch * 2)
                val at = Wav.HEADER_BYTES + (frames - fo) * ch * 2
                raf.seek(at); raf.readFully(tail)
                for (i in 0 until fo * ch) {
                    val s = ((tail[i * 2 + 1].toInt() shl 8) or (tail[i * 2].toInt() and 0xFF)).toShort()
                    val v = (s * ((fo - 1 - i / ch).toFloat() / fo)).roundToInt()
                    tail[i * 2] = (v and 0xFF).toByte(); tail[i * 2 + 1] = (v shr 8 and 0xFF).toByte()
                }
                raf.seek(at); raf.write(tail)
            }
            Wav.writeHeader(raf, rate, ch, 16, frames * ch * 2)
        }
        progress(1f)
    }
}
