/*
 * Measures pitch from the microphone and shows the nearest equal-tempered note, its cents offset,
 * the frequency, a clarity score and the level. While running is true, a launched loop reads a
 * window from the reader and runs it through AudioMath. Any frequency it finds becomes a note
 * against the current a4. The start button opens the reader before it sets running, and both stop
 * and leaving the screen clear running and close the reader. AudioMath works on one window of
 * 16-bit samples at a time and finds the fundamental by normalised autocorrelation.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.AudioDsp
import com.calnenor.toolbox.media.MicReader
import com.calnenor.toolbox.media.TonePlayer
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 调音器（用麦克风测频率，找最近音名 + 偏差音分，带参考 A4 校准）。
 */
@Composable
fun TunerPanel(hasMic: Boolean, ask: () -> Unit) {
    val ctx = LocalContext.current
    // Reference pitch in Hz. The loop reads it on every pass, so a new value takes effect on the
    // next window without a restart.
    var a4 by remember { mutableFloatStateOf(440f) }
    var running by remember { mutableStateOf(false) }
    // Starts as a dash and then keeps the last note found, since the loop writes it only when a
    // pitch is detected.
    var note by remember { mutableStateOf("—") }
    var cents by remember { mutableFloatStateOf(0f) }
    var f by remember { mutableFloatStateOf(0f) }
    var clarity by remember { mutableFloatStateOf(0f) }
    var db by remember { mutableFloatStateOf(-60f) }
    var err by remember { mutableStateOf("") }
    // One reader lasts for the whole composition: the start button opens it, and both stop and
    // dispose close it.
    val reader = remember { MicReader(44100) }

    // Leaving the screen closes the mic and clears running, so no read loop outlives the
    // composable.
    DisposableEffect(Unit) { onDispose { reader.close(); running = false } }

    // Keyed on running: each flip cancels the running loop and starts a new one, which exits at
    // once when running is false.
    LaunchedEffect(running) {
        while (running) {
            val shortData = reader.read()
            db = AudioMath.levelDb(shortData)
            // clarityOf and fundamentalHz each run the full autocorrelation, so every window is
            // analysed twice.
            clarity = AudioMath.clarityOf(shortData, 44100)
            f = AudioMath.fundamentalHz(shortData, 44100)
            // A non-positive frequency means no pitch was found; note and cents then keep their
            // last values, and the display shows a dash only where it tests f.
            if (f > 0f) {
                // With a4 at 440, a reading of 445 Hz rounds to MIDI 69 (name index 9, octave 4)
                // at about +19.6 cents.
                val (n, c) = AudioMath.nearestNote(f, a4)
                note = n; cents = c
            }
            // About 80 ms between reads, so the readout refreshes roughly twelve times a second on
            // top of the time each read takes.
            kotlinx.coroutines.delay(80)
        }
    }

    Column {
        if (!hasMic) {
            GroupCard { Text("需要麦克风权限才能调音") }
            PrimaryButton("去授权", onClick = { ask() })
        }

        GroupCard {
            // 校准
            SectionTitle("参考音 A4（默认 440 Hz，可按需校准）")
            // Entered values are clamped to 415–466 Hz; typing 500 stores 466 and typing 400
            // stores 415.
            NumberField("A4 频率（Hz）", a4.toDouble(), onChange = { a4 = it.toFloat().coerceIn(415f, 466f) })
            // 音名 + 偏差 + 频率
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    Text("当前音", fontSize = 12.sp, color = tokens().secondaryLabel)
                    Text(note, fontSize = 32.sp, fontWeight = FontWeight.SemiBold, color = tokens().label)
                }
                // The offset is drawn in the tint colour within ±10 cents, yellow up to ±30 and
                // pink beyond, so -12 shows yellow.
                Column {
                    Text("偏差 ¢", fontSize = 12.sp, color = tokens().secondaryLabel)
                    // Cents show a sign and no decimals, so 3.4 reads "+3" and -12.6 reads "-13".
                    Text(if (f > 0) "%+.0f".format(cents) else "—", fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
                        color = when { kotlin.math.abs(cents) <= 10 -> tokens().tint; kotlin.math.abs(cents) <= 30 -> com.calnenor.toolbox.design.AppleColors.Yellow; else -> com.calnenor.toolbox.design.AppleColors.Pink })
                }
            }
            MetricLine("频率", if (f > 0) "%.1f Hz".format(f) else "—")
            // Clarity is shown as a percentage, so 0.87 displays as "87%".
            MetricLine("可解析程度", "%.0f%%".format(clarity * 100))
            // Level comes from levelDb in dBFS, so a window held at half scale reads -6 dB and
            // silence reads -120 dB.
            MetricLine("响度", "%.0f dB".format(db))
            if (f > 0 && kotlin.math.abs(cents) <= 100) {
                Text("误差在 ±5 ¢ 内通常已很准，很多乐器 ±10 ¢ 也可接受。",
                    fontSize = 12.sp, color = tokens().secondaryLabel, modifier = Modifier.padding(top = 6.dp))
            }
        }

        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            PrimaryButton(if (running) "停止" else "开始听", Modifier.weight(1f)) {
                // Stopping clears running before closing the reader, so the loop is cancelled when
                // the reader closes.
                if (running) { running = false; reader.close() }
                else {
                    err = ""
                    // Without permission, pressing start only requests it and leaves running
                    // false.
                    if (!hasMic) { ask(); return@PrimaryButton }
                    // When open() reports false, running stays false, so the read loop never
                    // starts and only the error text appears.
                    if (!reader.open()) err = "打不开麦克风"
                    else running = true
                }
            }
            Spacer(Modifier.width(10.dp))
            // Passes the current calibrated a4 to TonePlayer.blip, so the reference tone follows
            // the entered value.
            PrimaryButton("听 A4", Modifier.weight(1f), secondary = true) { TonePlayer.blip(a4.toDouble(), 700, 0.3f) }
        }
        if (err.isNotEmpty()) ResultBox(err)

        ResultBox("这是十二平均律表，不是真钢琴的拉伸调律：低音区真钢琴会故意调高一点， octave 88 键整音时请按「八度」而不是按单音判。")
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = tokens().secondaryLabel, modifier = Modifier.padding(vertical = 6.dp))
}

// 数字输入框：只在能解析成数字时回调。
@Composable
private fun NumberField(label: String, value: Double, onChange: (Double) -> Unit) {
    var text by remember { mutableStateOf(value.toString()) }
    // The text is remembered once from the initial value and kept as typed, so after a clamp the
    // field can show 500 while a4 holds 466. Text that does not parse, such as an empty field,
    // leaves the value unchanged.
    Field(label, text, { t -> text = t; t.toDoubleOrNull()?.let(onChange) }, numeric = true)
}

@Composable
private fun MetricLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = tokens().secondaryLabel)
        Text(value, fontSize = 13.sp, color = tokens().label)
    }
}

/** 调音器用的一窗 PCM16 换算：响度、基频、清晰度、最近音名。 */
internal object AudioMath {
    /** dBFS；静音给 -120。 */
    fun levelDb(x: ShortArray): Float {
        var e = 0.0
        for (s in x) e += (s / 32768.0) * (s / 32768.0)
        // Samples are scaled to -1..1 before squaring, so a window held at 16384 gives rms 0.5 and
        // 20·log10(0.5) ≈ -6.0 dB. An empty window counts as silence.
        val rms = if (x.isEmpty()) 0.0 else sqrt(e / x.size)
        return if (rms <= 1e-6) -120f else (20 * log10(rms)).toFloat()
    }

    /** 基频（Hz）；没有稳定音高时为 0。 */
    fun fundamentalHz(x: ShortArray, rate: Int): Float = pitch(x, rate).first

    /** 基频处的归一化自相关（0..1），越高音高越可信。 */
    fun clarityOf(x: ShortArray, rate: Int): Float = pitch(x, rate).second

    /** 最近的十二平均律音名（带八度，60 为 C4）和偏差音分。 */
    fun nearestNote(f: Float, a4: Float): Pair<String, Float> {
        // Rounding the fractional MIDI number keeps the offset within about ±50 cents, and MIDI 69
        // maps exactly onto a4.
        val midi = (69 + 12 * log2(f / a4)).roundToInt()
        val cents = 1200 * log2(f / (a4 * 2f.pow((midi - 69) / 12f)))
        // The double modulo keeps the name index in 0..11 even for negative MIDI numbers, and midi
        // / 12 - 1 places 60 in octave 4.
        return AudioDsp.NOTE_NAMES[((midi % 12) + 12) % 12] + (midi / 12 - 1) to cents
    }

    // Normalised autocorrelation over 60..1200 Hz. The shortest lag that peaks within 90% of the
    // best score wins, so a multiple of the period is not taken for the note an octave down.
    private fun pitch(x: ShortArray, rate: Int): Pair<Float, Float> {
        // A window shorter than 64 samples or quieter than -52 dBFS reports no pitch with zero
        // clarity.
        if (x.size < 64 || levelDb(x) < -52f) return 0f to 0f
        val mean = x.average()
        val d = DoubleArray(x.size) { x[it] - mean }
        // At 44100 Hz the search spans lags 37 to 735 samples, about 1192 Hz down to 60 Hz, and
        // maxLag is also capped by the window length.
        val minLag = (rate / 1200.0).roundToInt().coerceAtLeast(2)
        val maxLag = (rate / 60.0).roundToInt().coerceAtMost(x.size - 2)
        if (maxLag <= minLag) return 0f to 0f
        // The array is sized maxLag + 2 so that score[maxLag + 1] exists for the neighbour test.
        // score[minLag - 1] stays 0, so minLag always passes its left-hand check.
        val score = DoubleArray(maxLag + 2)
        for (lag in minLag..maxLag + 1) {
            var num = 0.0; var d1 = 0.0; var d2 = 0.0
            for (i in 0 until d.size - lag) { num += d[i] * d[i + lag]; d1 += d[i] * d[i]; d2 += d[i + lag] * d[i + lag] }
            // Each score is the correlation of the overlapping parts, scaled by the energy of both
            // parts so it stays within -1..1. A silent overlap scores 0.
            score[lag] = if (d1 * d2 == 0.0) 0.0 else num / sqrt(d1 * d2)
        }
        val top = (minLag..maxLag).maxOf { score[it] }
        if (top < 0.5) return 0f to 0f
        // Example: scores of 0.95 at lag 100 and 0.97 at lag 200 pick lag 100, because 0.95 clears
        // 0.873 and is a local peak. If no lag qualifies, the plain maximum is used.
        val lag = (minLag..maxLag).firstOrNull { score[it] >= top * 0.9 && score[it] >= score[it - 1] && score[it] >= score[it + 1] }
            ?: (minLag..maxLag).maxBy { score[it] }
        // Lags are whole samples, so at 44100 Hz lag 100 gives 441.0 Hz and lag 101 gives 436.6
        // Hz. Clarity is the score at the chosen lag.
        return rate.toFloat() / lag to score[lag].toFloat()
    }
}

