/*
 * Collects a picked video and a target loudness in a panel, then runs normalizeLoudness as a
 * queued job and shows its outcome. The panel keeps the target as raw text and uses the message
 * string as the busy flag: the click writes the in-progress text, and the success or failure
 * branch overwrites it. normalizeLoudness reports progress at 0.3 after decoding, 0.5 after the
 * WAV is written, and from 0.5 up to 1.0 while muxing. It then returns the saved URI with a
 * before-and-after level summary.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.AudioDsp
import com.calnenor.toolbox.media.AudioEncode
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.runQueued
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.launch

  /**
   * The target defaults to -16 and is passed on as raw text, so "-" or "" can reach
   * normalizeLoudness.
   */
  @Composable
  internal fun LoudnessPanel() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = remember { VideoTools2.Picked() }
    var target by remember { mutableStateOf("-16") }
    var msg by remember { mutableStateOf("") }
    Column {
      VideoTools2.fileCard(p)
      // The target field and button appear only after a file has been picked and its info is
      // non-null.
      p.info?.let { inf ->
        Field(
          label = "目标响度 (dBFS)",
          value = target,
          // Only digits and the minus sign are accepted.
          onValueChange = { target = it.filter { c -> c.isDigit() || c == '-' } },
          numeric = true,
          hint = "短视频常用 -14 到 -16",
        )
        // The button stays disabled while msg begins with the in-progress text set on click, so a
        // second run cannot start until success or failure overwrites msg.
        PrimaryButton(
          label = "测量并重新封装",
          enabled = !msg.startsWith("处理"),
          onClick = {
            msg = "处理中…"
            scope.launch {
              // runCatching turns any exception from the queued job into a failure message instead
              // of letting it escape the coroutine scope.
              runCatching {
                runQueued(
                  "视频响度正常化",
                  inf.displayName,
                  "测响度并重编音轨",
                ) { dest -> normalizeLoudness(ctx, inf, target, dest) }
              }
                .onSuccess { msg = "已完成\n$it" }
                .onFailure { msg = "失败：${it.message}" }
            }
          },
        )
        if (msg.isNotEmpty()) ResultBox(msg)
      }
    }
  }

/**
 * 响度正常化：解码音轨，按整段 RMS（dBFS）算出离目标 [target] 差多少，整体增益（峰值压在 -1 dBFS 以内），
 * 写成 WAV 再重编 AAC，画面轨原样搬回。目标读不出数时按 -16。
 */
internal fun normalizeLoudness(ctx: Context, info: MediaInfo, target: String, progress: (Float) -> Unit): Outcome<String> {
  val goal = target.toDoubleOrNull() ?: -16.0
  val pcm = AudioDsp.decode(ctx, info.uri)
  progress(0.3f)
  // The sum of squares is divided by the sample count, clamped to at least 1, so an empty track
  // divides by 1. An all-zero or empty track gives log10(0), which is negative infinity, and the
  // require below rejects it.
  val rmsDb = 20 * log10(sqrt(pcm.samples.sumOf { it.toDouble() * it } / pcm.samples.size.coerceAtLeast(1)))
  require(rmsDb.isFinite()) { "音轨整段静音，没有可调的响度" }
  val peak = pcm.samples.maxOfOrNull { abs(it) } ?: 0f
  // Example: RMS -22 dBFS with a target of -16 asks for 10^(6/20) ≈ 2.0, but a peak of 0.5 caps
  // the gain at 0.891 / 0.5 ≈ 1.78; 0.891 is about -1 dB below full scale 1.0. The gain can also
  // be below 1, which turns a loud track down.
  val gain = min(10.0.pow((goal - rmsDb) / 20), 0.891 / peak).toFloat()
  val wav = Exporter.tempFile(ctx, "loud_${System.currentTimeMillis()}.wav")
  AudioDsp.writeWav(wav, AudioDsp.gain(pcm, gain))
  progress(0.5f)
  val mp4 = Exporter.tempFile(ctx, "loud_${System.currentTimeMillis()}.mp4")
  AudioEncode.muxWithVideo(ctx, info.uri, wav, mp4) { progress(0.5f + it * 0.5f) }
  // The saved name drops the last extension and appends _响度.mp4, so clip.mov becomes clip_响度.mp4,
  // while a name without a dot is kept whole.
  val uri = Exporter.save(ctx, mp4, info.displayName.substringBeforeLast('.') + "_响度.mp4", "video/mp4", ExportKind.VIDEO)
  // The after level is computed from the gain, not measured again: -22 + 20·log10(1.78) ≈ -17.0,
  // which gives the summary -22.0 → -17.0 dBFS.
  val after = rmsDb + 20 * log10(gain.toDouble())
  return Outcome(uri.toString(), "%.1f → %.1f dBFS".format(rmsDb, after), uri.toString())
}
