package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal object ComposableSingletonsVideoTools2Kt17 {
  /**
   * The target defaults to -16 and is passed on as raw text, so "-" or "" can reach
   * normalizeLoudness.
   */
  val `lambda-8`: @Composable () -> Unit = {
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
}
