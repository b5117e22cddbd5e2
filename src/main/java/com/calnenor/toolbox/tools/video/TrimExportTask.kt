/*
 * Turns the chosen start and end fractions into a time window, remuxes that window of the source
 * into a temporary MP4 through a queued job, and saves the result to shared media. The shared
 * cancel flag is cleared first and then polled by Remuxer while it extracts. The from and to
 * states are read once before the job starts, and every status change is written to msg.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.Remuxer
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.runQueued

import kotlinx.coroutines.CoroutineScope

internal class TrimExportTask(
  private val info: MediaInfo,
  private val cancel: MutableState<Boolean>,
  private val msg: MutableState<String>,
  private val from: MutableFloatState,
  private val to: MutableFloatState,
  private val context: android.content.Context,
) {
  suspend operator fun CoroutineScope.invoke() {
    // Cleared on each run so that a cancel from an earlier export does not stop this one at once.
    cancel.value = false
    msg.value = "重封装中…"
    // Both bounds are fractions of durationMs taken once here, so slider moves during the export
    // do not change the window.
    val startUs = (info.durationMs * from.floatValue).toLong()
    val endUs = (info.durationMs * to.floatValue).toLong()
    runCatching {
      val pair = info.displayName to "重封装 ${TimeFormat.clock(endUs - startUs)}"
      runQueued("视频裁剪", pair.first, pair.second) { progress ->
        val out = Exporter.tempFile(context, "trim_${System.currentTimeMillis()}.mp4")
        Remuxer.extract(
          context, info.uri, out, true, true, startUs, endUs,
          isCancelled = { cancel.value }, onProgress = progress
        )
        // The saved name drops the source extension, so "clip.mov" becomes "clip_trim.mp4".
        val pathStr = Exporter.save(
          context, out, info.displayName.substringBeforeLast('.') + "_trim.mp4", "video/mp4", ExportKind.VIDEO
        ).toString()
        Outcome(pathStr, "已导出 ${TimeFormat.clock(endUs - startUs)} · ${TimeFormat.bytes(out.length())}")
      }
    }
      .onSuccess { uri -> msg.value = "已导出，相册里「糯叽工具箱」能找到\n$uri" }
      .onFailure { e ->
        msg.value = if (e is InterruptedException) "已取消"
        else "失败：${e.message}\n剪切点附近没有关键帧时，改用「音频裁剪」思路先解封装再重编码"
      }
  }
}
