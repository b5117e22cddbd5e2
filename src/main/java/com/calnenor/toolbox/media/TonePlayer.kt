/*
 * Synthesizes mono 16-bit PCM on a background daemon thread that streams chunks into an
 * AudioTrack. start builds the track and a shared Flags object, and the synth loop rereads Flags
 * on every sample, so callers can retune a live session through flags(). stop clears the current
 * session and calls Handle.stop, which ends the loop and then stops and releases the track. blip
 * is separate: it plays a one-shot clip on its own static track and blocks the caller until the
 * clip ends.
 */
package com.calnenor.toolbox.media

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.Random
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Dependency-free audio tone/noise synthesizer on [AudioTrack] — no audio files,
 * no decoder. Only one session plays at a time; call [stop] to halt.
 */
object TonePlayer {
    enum class Shape { SINE, SQUARE, TRIANGLE, SAW, NOISE_WHITE, NOISE_PINK, NOISE_BROWN, SWEEP, CLICK, SILENCE }

    class Flags {
        @Volatile var running = true
        @Volatile var shape: Shape = Shape.SINE
        @Volatile var freq = 440.0
        @Volatile var gain = 0.30f
        @Volatile var sweepFrom = 20.0
        @Volatile var sweepTo = 20_000.0
        @Volatile var sweepSeconds = 12.0
        @Volatile var bpm = 90.0
        @Volatile var beats = 4
        @Volatile var accentFreq = 1600.0
        @Volatile var normalFreq = 900.0
    }

    class Handle(
        val sampleRate: Int,
        internal val track: AudioTrack,
        internal val thread: Thread,
        internal val state: Flags,
    ) {
        /**
         * Clearing running ends the loop after its current chunk. join waits at most 600 ms before
         * the track is stopped and released. Each step is wrapped so one failure does not skip the
         * rest.
         */
        fun stop() {
            state.running = false
            runCatching { thread.join(600) }
            runCatching { track.stop() }
            runCatching { track.release() }
        }
    }

    /**
     * Read and written under lock.
     */
    private var current: Handle? = null
    private val lock = Any()

    /** Start a new session, replacing any running one. Returns the live [Handle]. */
    fun start(
        sampleRate: Int = 44100,
        shape: Shape = Shape.SINE,
        freq: Double = 440.0,
        gain: Float = 0.30f,
        bpm: Double = 90.0,
        beats: Int = 4,
        sweepFrom: Double = 20.0,
        sweepTo: Double = 20_000.0,
    ): Handle {
        // Halts any previous session before a new track is built.
        stop()
        // This is a size in bytes with a floor of 4096. The track gets four times this, and each
        // chunk of minBuf/2 shorts fills a quarter of it.
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(4096)
        val track = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            minBuf * 4, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE,
        )
        track.play()
        val flags = Flags().apply {
            this.shape = shape; this.freq = freq; this.gain = gain; this.bpm = bpm
            this.beats = beats; this.sweepFrom = sweepFrom; this.sweepTo = sweepTo
        }
        val thread = Thread {
            val chunk = ShortArray(minBuf / 2)
            var phase = 0.0
            var sample = 0L
            // The fixed seed makes every session produce the same noise sequence.
            val rnd = Random(31337)
            // Filter state lives outside the chunk loop, so the noise stays continuous across
            // chunk boundaries.
            var b0 = 0.0; var b1 = 0.0; var b2 = 0.0; var brown = 0.0 // pink/brown state
            var beatIndex = 0; var nextClickAt = 0L; var clickLeft = 0
            while (flags.running) {
                for (i in chunk.indices) {
                    // The shape is read per sample, so a change takes effect mid-chunk.
                    val v: Double = when (flags.shape) {
                        Shape.SILENCE -> 0.0
                        Shape.SINE -> sin(phase)
                        Shape.SQUARE -> if (sin(phase) >= 0) 0.9 else -0.9
                        // asin(sin) gives a triangle between ±π/2, and the factor 2/π scales it to
                        // ±1.
                        Shape.TRIANGLE -> asin(sin(phase)) * (2.0 / Math.PI)
                        // The phase's fraction of a cycle is mapped from 0..1 to -1..1; a phase of
                        // π gives 0.
                        Shape.SAW -> ((phase / (2 * Math.PI)) % 1.0) * 2 - 1
                        Shape.NOISE_WHITE -> rnd.nextGaussian() * 0.35
                        Shape.NOISE_PINK -> {
                            val w = rnd.nextGaussian() * 0.25
                            // Three one-pole filters with different decay rates are summed with
                            // part of the raw input, then scaled down.
                            b0 = 0.99765 * b0 + w * 0.0990460; b1 = 0.96300 * b1 + w * 0.2965164
                            b2 = 0.57000 * b2 + w * 1.0526913
                            (b0 + b1 + b2 + w * 0.1848) * 0.35
                        }
                        Shape.NOISE_BROWN -> {
                            val w = rnd.nextGaussian() * 0.25
                            // This is a leaky integrator: each step adds a small share of noise
                            // and divides by 1.02, so the value drifts but decays toward zero.
                            brown = (brown + w * 0.02) / 1.02; brown * 3.2
                        }
                        Shape.SWEEP -> {
                            val secs = flags.sweepSeconds
                            // t wraps every secs seconds, so the sweep restarts from sweepFrom.
                            // The phase accumulates the instantaneous frequency, keeping the
                            // waveform continuous within a pass.
                            val t = sample.toDouble() / sampleRate % secs
                            // Exponential sweep: frequency multiplies by a constant ratio per
                            // second, e.g. 20 Hz to 20 kHz over 12 s passes 632 Hz at 6 s.
                            val f = flags.sweepFrom * exp(ln(flags.sweepTo / flags.sweepFrom) * (t / secs))
                            phase += 2 * Math.PI * f / sampleRate
                            sin(phase)
                        }
                        Shape.CLICK -> {
                            // At 90 bpm and 44100 Hz, 60/90 × 44100 gives 29400 samples per beat.
                            val samplesPerBeat = (60.0 / flags.bpm.coerceIn(20.0, 300.0)) * sampleRate
                            // A click starts only when it is due and the previous one has
                            // finished. 30 ms at 44100 Hz is 1323 samples.
                            if (sample >= nextClickAt && clickLeft == 0) {
                                clickLeft = (sampleRate * 0.030).toInt() // 30 ms blip
                                nextClickAt = sample + samplesPerBeat.toLong()
                                // The index advances before sounding, so the first click has index
                                // 1 and is accented. With 4 beats the sequence is 1,2,3,0; with 1
                                // beat it is always 0, so no click is accented.
                                beatIndex = (beatIndex + 1) % flags.beats.coerceAtLeast(1)
                            }
                            if (clickLeft > 0) {
                                clickLeft--
                                val accent = beatIndex == 1
                                val f = if (accent) flags.accentFreq else flags.normalFreq
                                // The envelope starts near 1 and decays to about exp(-9) by the
                                // click's last sample.
                                val env = exp(-9.0 * (1 - clickLeft / (sampleRate * 0.030)))
                                val s = sin(2 * Math.PI * f * sample / sampleRate) * env
                                s
                            } else 0.0
                        }
                    }
                    // SWEEP advances its own phase; every other shape advances it by freq.
                    if (flags.shape != Shape.SWEEP) phase += 2 * Math.PI * flags.freq / sampleRate
                    // Wraps the phase after a million cycles to keep precision. For SAW the wrap
                    // keeps the same fraction of a cycle.
                    if (phase > 2 * Math.PI * 1e6) phase %= (2 * Math.PI)
                    // Clips to ±1 and then applies gain; at 0.3 the peak is ±9830.
                    chunk[i] = (v.coerceIn(-1.0, 1.0) * flags.gain * Short.MAX_VALUE).roundToInt().toShort()
                    sample++
                }
                // If the write fails or writes nothing, the loop sleeps 8 ms and rechecks running
                // instead of spinning.
                val written = runCatching { track.write(chunk, 0, chunk.size) }.getOrDefault(0)
                if (written <= 0) {
                    Thread.sleep(8)
                    if (!flags.running) break
                }
            }
        }.apply { isDaemon = true; priority = Thread.NORM_PRIORITY + 2 }
        thread.start()
        // The handle is published only after the thread is running.
        val handle = Handle(sampleRate, track, thread, flags)
        synchronized(lock) { current = handle }
        return handle
    }

    /** The current session's live flags (null if none) — mutate to retune on the fly. */
    fun flags(): Flags? = synchronized(lock) { current?.state }

    fun stop() {
        val h = synchronized(lock) { current }
        current = null
        h?.stop()
    }

    /**
     * True from the end of start until stop; it does not track the thread on its own.
     */
    val isPlaying: Boolean get() = synchronized(lock) { current != null }

    /** Short self-contained blip on its own track — works even while a session runs. */
    fun blip(freq: Double = 880.0, ms: Int = 180, gain: Float = 0.35f, sampleRate: Int = 44100) {
        // 180 ms at 44100 Hz gives 7938 samples.
        val n = sampleRate * ms / 1000
        val buf = ShortArray(n)
        for (i in 0 until n) {
            // A 10 ms linear fade-in (441 samples) and a 20 ms fade-out (882 samples) avoid clicks
            // at the edges.
            val env = minOf(1.0, i / (sampleRate * 0.010)) * minOf(1.0, (n - i) / (sampleRate * 0.020))
            buf[i] = (sin(2 * Math.PI * freq * i / sampleRate) * env * gain * Short.MAX_VALUE).roundToInt().toShort()
        }
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // A static track must hold the whole clip: 2 bytes per sample, so 15876 bytes for the
        // default clip.
        val t = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build(),
            AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            maxOf(minBuf, buf.size * 2), AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE,
        )
        // The write must come before play in static mode. Sleeping for the clip length plus 60 ms
        // keeps the track from being released mid-playback.
        runCatching {
            t.write(buf, 0, buf.size)
            t.play()
            Thread.sleep(ms.toLong() + 60)
        }
        runCatching { t.release() }
    }
}
