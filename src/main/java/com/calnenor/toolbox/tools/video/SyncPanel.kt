/*
 * Offsets a picked video's audio track. After the file card has produced info, a field edits the
 * millisecond offset. The export button then launches syncRemux with the message, file info,
 * offset state and context, and its output lands in msg and the result box.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

@Composable
internal fun SyncPanel() {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  val p = remember { VideoTools2.Picked() }
  // Starts at 200, which per the field hint moves the audio later.
  val ms = remember { mutableStateOf("200") }
  val msg = remember { mutableStateOf("") }
  Column {
    // Until a file is picked and its info is loaded, the field and export button are not shown at
    // all.
    VideoTools2.fileCard(p); val i = p.info ?: return@Column
    // Only digits, minus and dot are kept; this restricts characters, not their order, so the text
    // is passed on as typed.
    Field("音轨后移毫秒（负数提前）", ms.value, { ms.value = it.filter { c -> c.isDigit() || c == '-' || c == '.' } },
      numeric = true,
      hint = "声音慢半拍就填正数；每调一次导出一次，先裁 10 秒试最快")
    // The remembered lambda reads ms when clicked, so edits apply without rebuilding it; a new
    // file rebuilds it.
    val onExport: () -> Unit = remember(scope, i, ctx) { { scope.launch { syncRemux(msg, i, ms, ctx) } } }
    // The button has no enabled guard, so each tap launches another remux.
    PrimaryButton("偏移并导出", onClick = onExport)
    if (msg.value.isNotEmpty()) ResultBox(msg.value)
  }
}
