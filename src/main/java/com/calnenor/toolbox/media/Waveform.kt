/*
 * Turns mono float samples into bitmaps and compares envelopes. render draws mirrored bars from
 * AudioDsp.envelope scaled by its peak. spectrum slides a 512-sample Hann window along the
 * samples, reads the magnitudes back from re and im after AudioDsp.fft, and colors one pixel
 * column per window through heat with rows on a log-frequency scale. overlapScore searches shifts
 * for the best normalized dot product of two envelopes.
 */
package com.calnenor.toolbox.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object Waveform {

    /** 单声道降采样 → 居中镜像波形。配色跟随明暗：亮底深色线、暗底浅色线。 */
    fun render(mono: FloatArray, widthPx: Int, heightPx: Int, dark: Boolean = false): Bitmap {
        val w = widthPx.coerceIn(64, 8192)
        val h = heightPx.coerceIn(48, 2048)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(if (dark) Color.rgb(0x16, 0x17, 0x1A) else Color.WHITE)
        // One bucket per two pixels, at least 8; w=600 gives 300 buckets in 2px slots with 1.24px
        // bars.
        val buckets = max(8, w / 2)
        val env = AudioDsp.envelope(mono, buckets)
        // A silent or empty envelope falls back to peak 1, so the division is defined and every
        // bar is drawn at the 1px minimum.
        val peak = env.maxOrNull()?.takeIf { it > 0f } ?: 1f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (dark) Color.rgb(0xEB, 0xEC, 0xF0) else Color.rgb(0x1C, 0x1C, 0x1E)
        }
        val mid = h / 2f
        val barW = (w.toFloat() / buckets * .62f).coerceAtLeast(1f)
        for (i in 0 until buckets) {
            val v = env[i] / peak      // 已归一到 0..1
            // A full-peak bar reaches 44% of the height each way from the midline, 88% in all.
            val barH = (h * 0.44f * v).roundToInt().coerceAtLeast(1)
            val x = i * (w.toFloat() / buckets) + (w.toFloat() / buckets - barW) / 2
            canvas.drawRect(x, mid - barH, x + barW, mid + barH, paint)
        }
        // 中线
        val hair = Paint().apply {
            color = if (dark) Color.argb(70, 255, 255, 255) else Color.argb(60, 0, 0, 0)
            strokeWidth = 1f
        }
        canvas.drawLine(0f, mid, w.toFloat(), mid, hair)
        return bmp
    }

    /**
     * 频谱：横轴=时间，纵轴=频率（低频在下）。
     */
    fun spectrum(mono: FloatArray, widthPx: Int = 900, heightPx: Int = 360, rate: Int = 44100): Bitmap {
        val w = widthPx.coerceIn(64, 2048)
        val h = heightPx.coerceIn(64, 1024)
        val win = 512
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(0x10, 0x11, 0x14))
        // Fewer than 1024 samples yields just the dark background.
        if (mono.size < win * 2) return bmp
        // hop 至少为 1；片段太短时右侧的列取不到整窗，就留空。
        val hop = kotlin.math.max(1, (mono.size - win) / w)
        val re = DoubleArray(win); val im = DoubleArray(win)
        val rows = h
        val paint = Paint()
        // At most 256 rows use the 256 half-spectrum bins; when h is larger, each row is drawn
        // taller than one pixel.
        val usable = min(win / 2, rows)
        for (col in 0 until w) {
            val from = col * hop
            if (from + win > mono.size) break
            for (i in 0 until win) {
                val t = i.toDouble() / (win - 1)
                re[i] = mono[from + i] * (0.5 - 0.5 * cos(2 * Math.PI * t))
                im[i] = 0.0
            }
            AudioDsp.fft(re, im)
            // 纵轴做【对数频率】：40Hz~Nyquist，低频占大半幅面，高频压到顶部。
            for (row in 0 until usable) {
                val frac = row.toFloat() / usable
                // frac 0 maps to 40 Hz and frac near 1 approaches rate/2; at rate 44100 with
                // usable 256, row 128 is about 40·√551.25 ≈ 939 Hz.
                val freq = 40.0 * (rate / 2.0 / 40.0).pow(frac.toDouble())
                // 939 Hz maps to 512·939/44100 ≈ 10.9, so bin 11; the clamp skips the DC bin 0.
                val bin = (win * freq / rate).roundToInt().coerceIn(1, win / 2 - 1)
                val mag = sqrt(re[bin] * re[bin] + im[bin] * im[bin]) / win
                // 幅度放大 24 倍后截到 1。
                val v = min(1.0, mag * 24).toFloat()
                paint.color = heat(v)
                // y counts down from the bottom, so row 0, the lowest frequency, is drawn at the
                // bottom edge.
                val y1 = h - (row + 1) * (h.toFloat() / usable)
                val y2 = h - row * (h.toFloat() / usable)
                canvas.drawRect(col.toFloat(), y1, col + 1f, y2, paint)
            }
        }
        return bmp
    }

    // 谱图配色：黑→蓝→青→白。
    private fun heat(v: Float): Int {
        val x = v.coerceIn(0f, 1f)
        // x=0 gives black, x=0.5 gives cyan (0,255,255) and x=1 gives white.
        val r = (min(1f, max(0f, 3f * x - 1.5f)) * 255).roundToInt()
        val g = (min(1f, max(0f, 3f * x - 0.5f)) * 255).roundToInt()
        val b = (min(1f, max(0f, 2f * x)) * 255).roundToInt()
        return Color.rgb(r, g, b)
    }

    /**
     * 两段包络的最佳重叠偏移（a[i + shift] 对齐 b[i]）及对应的相关系数。
     * 每 7 个点取一个来算。
     */
    fun overlapScore(a: FloatArray, b: FloatArray, maxShift: Int = 400): Pair<Int, Double> {
        // bestV starts at 0, so only a positive score replaces shift 0; an empty a or no positive
        // match returns (0, 0.0).
        var best = 0; var bestV = 0.0
        for (shift in 0..maxShift.coerceAtMost(a.size - 1)) {
            var num = 0.0; var na = 0.0; var nb = 0.0
            val n = min(a.size - shift, b.size)
            var i = 0
            while (i < n) { val av = a[i + shift]; val bv = b[i]
                // Only every 7th index enters the sums.
                num += av * bv; na += av * av; nb += bv * bv; i += 7 }
            val den = sqrt(na * nb)
            // This is cosine similarity without mean removal; because the comparison is strict, a
            // tie keeps the smaller shift.
            val v = if (den == 0.0) 0.0 else num / den
            if (v > bestV) { bestV = v; best = shift }
        }
        return best to bestV
    }
}
