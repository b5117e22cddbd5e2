package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

@Composable
fun VideoToolsContent() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = remember { VideoTools.Picked() }
    // The range starts at 0 to 1, covering the whole clip until the bar reports new bounds.
    var from by remember { mutableFloatStateOf(0f) }
    var to by remember { mutableFloatStateOf(1f) }
    var msg by remember { mutableStateOf("") }
    var cancel by remember { mutableStateOf(false) }
    Column {
        VideoTools.fileCard(p)
        // With no file info yet, the rest of the column is skipped, so the range bar and buttons
        // appear only after a file is picked.
        val info = p.info ?: return@Column
        GroupCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TimelineRangeBar("裁剪范围", info.durationMs, from, to) { f, t -> from = f; to = t }
            }
        }
        val go: () -> Unit = remember(scope, info, ctx) {
            { scope.launch { exportClip(info, cancel, msg, from, to, ctx) } }
        }
        // This only sets the cancel flag; it does not stop the launched job itself.
        val cut: () -> Unit = remember { { cancel = true } }
        PrimaryButton("导出裁剪片段", onClick = go)
        // The cancel button shows only while the message starts with this prefix.
        if (msg.startsWith("重封装")) PrimaryButton("取消", destructive = true, onClick = cut)
        if (msg.isNotEmpty()) ResultBox(msg)
    }
}
