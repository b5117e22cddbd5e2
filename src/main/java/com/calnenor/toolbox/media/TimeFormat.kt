/*
 * Stateless text helpers for media screens: they turn millisecond counts, frame counts, byte sizes
 * and bit rates into display strings, and turn two slider fractions into a millisecond range. Each
 * function works only from its arguments, so calls may come in any order.
 */
package com.calnenor.toolbox.media

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

object TimeFormat {

    /**
     * Works on the absolute value and adds the minus sign back at the end. Hours appear only when
     * nonzero. For example, 3_725_400 ms gives tenth 4, seconds 5, minutes 2 and hours 1, so the
     * result is "1:02:05.4".
     */
    fun clock(millis: Long, showTenth: Boolean = true): String {
        val m = abs(millis)
        val tenth = ((m / 100) % 10).toInt()
        val s = (m / 1000) % 60
        val mi = (m / 60000) % 60
        val h = m / 3_600_000
        val sign = if (millis < 0) "-" else ""
        val base = if (h > 0) "%s%d:%02d:%02d".format(sign, h, mi, s)
        else "%s%d:%02d".format(sign, mi, s)
        return if (showTenth) "$base.$tenth" else base
    }

    /** SMPTE-ish HH:MM:SS:FF from frame count at the given fps. */
    fun framesToTimecode(frames: Long, fps: Double): String {
        // A non-positive fps falls back to 30. With 95 frames at 30 fps, totalSec is 3 and ff is
        // 5, giving "00:00:03:05". ff is clamped to 0..fps-1.
        val f = if (fps > 0) fps else 30.0
        val totalSec = kotlin.math.floor(frames / f).toLong()
        val ff = (frames - totalSec * f).roundToLong().coerceIn(0, f.toLong() - 1)
        val h = totalSec / 3600
        val mi = (totalSec % 3600) / 60
        val s = totalSec % 60
        return "%02d:%02d:%02d:%02d".format(h, mi, s, ff)
    }

    fun bytes(size: Long): String {
        // Uses 1024-based steps, so 1536 gives "1.5 KB".
        if (size < 1024) return "$size B"
        val kb = size / 1024.0
        if (kb < 1024) return "%.1f KB".format(kb)
        val mb = kb / 1024.0
        if (mb < 1024) return "%.1f MB".format(mb)
        return "%.2f GB".format(mb / 1024.0)
    }

    fun bitrate(bitsPerSecond: Number): String = "%.1f kbps".format(bitsPerSecond.toLong() / 1000.0)

    /** Clamp a millisecond value into [from, to]. */
    fun clampMillis(value: Long, from: Long, to: Long): Long = value.coerceIn(from, to)

    /** Build a [start,end] millis pair from two 0..1 range fractions. */
    fun rangeToMillis(startFraction: Float, endFraction: Float, durationMs: Long): Pair<Long, Long> {
        // Fractions are clamped to 0..1 and may arrive in either order. With 0.5 and 0.5 over
        // 10_000 ms, both ends are 5000, and the span is widened to (5000, 5100).
        val s = (startFraction.coerceIn(0f, 1f) * durationMs).toLong()
        val e = (endFraction.coerceIn(0f, 1f) * durationMs).toLong()
        val lo = min(s, e)
        val hi = max(s, e).coerceAtMost(durationMs)
        return lo to max(hi, lo + min(100, durationMs)) // minimum 100ms span
    }
}
