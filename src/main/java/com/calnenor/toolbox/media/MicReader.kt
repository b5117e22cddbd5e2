/*
 * Captures mono 16-bit PCM from the microphone and estimates pitch one window at a time. open must
 * run first; it creates the shared AudioRecord that readOnce and read pull from. close stops and
 * releases it, and open calls close itself so reopening does not leave the old recorder behind.
 * readOnce removes the DC offset, measures the level in dBFS and searches autocorrelation lags for
 * the strongest period. noteOf maps a frequency to the nearest equal-tempered note.
 */
package com.calnenor.toolbox.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 麦克风基频读取器。
 *
 * 采一小段音频,输出「频率 + 置信度 + 响度」三元组,并可把频率换算成音名。
 *
 * 基频用归一化自相关:逐 lag 用步长 2 的采样算相关。
 */
class MicReader(private val sampleRate: Int = 44100) {

    /** 一次读取的结果。freq=0 表示未检出稳定基频(静音/噪音/高于 1.2kHz)。 */
    class Reading(val freq: Double, val clarity: Double, val rmsDb: Double)

    private var record: AudioRecord? = null

    /** 采集初始化失败(如无录音权限)时返回 false;调用方负责先申请权限。 */
    fun open(): Boolean {
        close()
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive minBuf means the device rejects this rate and format combination.
        if (minBuf <= 0) return false
        // 录音源:VOICE_RECOGNITION
        val r = runCatching {
            // The buffer is four times the minimum; an exception from the constructor becomes a
            // false result.
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4)
        }.getOrNull() ?: return false
        // A recorder that fails to initialize is released before returning false, so nothing is
        // kept open.
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { r.release() }
            return false
        }
        r.startRecording()
        record = r
        return true
    }

    fun readOnce(win: Int = 2048): Reading? {
        val r = record ?: return null
        val buf = ShortArray(win)
        var filled = 0
        var guard = 0
        // read can return fewer samples than asked, so the loop continues until the window is
        // full. guard allows at most 40 reads, and a zero or negative count, including an
        // exception mapped to -1, stops early.
        while (filled < win && guard++ < 40) {
            val n = runCatching { r.read(buf, filled, win - filled) }.getOrDefault(-1)
            if (n <= 0) break
            filled += n
        }
        // Fewer than half a window, for example under 1024 of 2048 samples, is too short to
        // analyse and yields null.
        if (filled < win / 2) return null

        val x = DoubleArray(filled)
        var mean = 0.0
        for (i in 0 until filled) { x[i] = buf[i] / 32768.0; mean += x[i] }
        mean /= filled
        var energy = 0.0
        for (i in x.indices) { x[i] -= mean; energy += x[i] * x[i] }
        val rms = sqrt(energy / filled)
        // The level is in dB relative to full scale; near silence is pinned to -120 to avoid
        // taking log10 of zero.
        val db = if (rms <= 1e-6) -120.0 else 20 * log10(rms)
        // The rms threshold of 0.0025 is about -52 dBFS.
        if (rms < 0.0025) return Reading(0.0, 0.0, db) // 静音:无基频

        // At 44100 Hz, minLag is 37 (about 1192 Hz) and maxLag is 735 (60 Hz). maxLag is capped at
        // filled - 2 so that i + lag stays inside the buffer.
        val minLag = (sampleRate / 1200.0).roundToInt().coerceAtLeast(2) // 1.2kHz 上限
        val maxLag = (sampleRate / 60.0).roundToInt().coerceAtMost(filled - 2)
        var bestLag = -1
        var bestScore = 0.0
        var prevScore = 0.0
        for (lag in minLag..maxLag) {
            var num = 0.0; var d1 = 0.0; var d2 = 0.0
            val limit = filled - lag
            var i = 0
            // Stepping i by 2 halves the work for each lag, and dividing by sqrt(d1*d2) bounds the
            // score to -1..1.
            while (i < limit) {
                num += x[i] * x[i + lag]; d1 += x[i] * x[i]; d2 += x[i + lag] * x[i + lag]
                i += 2
            }
            val den = sqrt(d1 * d2)
            val score = if (den == 0.0) 0.0 else num / den
            // 只在相关度不低于前一 lag 时更新最佳 lag
            if (score > 0.5 && score >= prevScore && score > bestScore) { bestScore = score; bestLag = lag }
            prevScore = score
        }
        // The frequency is sampleRate divided by the lag; for example, lag 100 at 44100 Hz gives
        // 441 Hz.
        return if (bestLag < 0) Reading(0.0, 0.0, db)
        else Reading(sampleRate.toDouble() / bestLag, bestScore, db)
    }

    /** 读一窗原始 PCM16，不做分析；没打开或读不到时给空数组。 */
    fun read(win: Int = 2048): ShortArray {
        val r = record ?: return ShortArray(0)
        val buf = ShortArray(win)
        var filled = 0
        var guard = 0
        while (filled < win && guard++ < 40) {
            val n = runCatching { r.read(buf, filled, win - filled) }.getOrDefault(-1)
            if (n <= 0) break
            filled += n
        }
        // Only the filled part is returned, so the array can be shorter than win.
        return buf.copyOf(filled)
    }

    fun close() {
        val r = record
        // The field is cleared first, so readOnce and read return early after close.
        record = null
        runCatching { r?.stop() }
        runCatching { r?.release() }
    }

    /** 把频率换成最近音名 + cents 偏差(默认 A4=440)。偏离最近半音超过 90 cents 返回 null。 */
    fun noteOf(freq: Double, a4: Double = 440.0): Note? {
        if (freq <= 0 || freq.isNaN() || freq.isInfinite()) return null
        // Example: 445 Hz gives midiExact ≈ 69.196, so midi is 69 and target is 440 Hz, and cents
        // ≈ +19.6.
        val midiExact = 69 + 12 * (ln(freq / a4) / ln(2.0))
        val midi = midiExact.roundToInt()
        val target = a4 * 2.0.pow((midi - 69) / 12.0)
        val cents = 1200 * ln(freq / target) / ln(2.0)
        if (abs(cents) > 90) return null
        // The double modulo wraps negative midi numbers into 0..11, and the octave is midi/12 - 1,
        // so midi 69 is in octave 4.
        val name = AudioDsp.NOTE_NAMES[((midi % 12) + 12) % 12] + (midi / 12 - 1)
        return Note(name, midi, cents, target)
    }

    class Note(val name: String, val midi: Int, val cents: Double, val freq: Double)
}
