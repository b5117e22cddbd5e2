package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/**
 * Trim screen for one picked file; the range and result panel appear only once the file has media
 * info.
 */
internal object VideoTools2Lambda14 { @Composable fun Content() {
val ctx: Context = LocalContext.current; val scope = rememberCoroutineScope()
        val p = remember { VideoTools2.Picked() }
        // Bounds start at 0 and 1, so the initial range spans the whole clip.
        var from by remember { mutableFloatStateOf(0f) }; var to by remember { mutableFloatStateOf(1f) }
        var msg by remember { mutableStateOf("") }; var cancel by remember { mutableStateOf(false) }
        Column { VideoTools2.fileCard(p); p.info?.let { info -> GroupCard { groupCardContent(info, from, to) }
            // The flag is reset before each run, so a cancel from an earlier job never stops the
            // next one; the button stays disabled while cancel is set.
            PrimaryButton("精确裁剪并导出", enabled = !cancel, onClick = { cancel = false; msg = "排队中…"; scope.launch {
                runAudioExport(info, from, to, ctx, { cancel }, { msg = it }) } })
            // Cancelling is only offered while the job is still queued
            if (msg.startsWith("排队")) PrimaryButton("取消", outlined = true, onClick = { cancel = true })
            // An empty message hides the result box, so nothing shows before the first export.
            if (msg.isNotEmpty()) ResultBox(msg) } } }
}
