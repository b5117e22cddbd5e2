/*
 * Trims one picked file with precise bounds. The file card supplies media info, and
 * PreciseTrimSliders edits the from and to float states inside a group card. The export button
 * launches runPreciseCut with the info, both bounds, the context, a cancel flag and the message
 * state. While the message carries the queued prefix, the export button is disabled and a cancel
 * button sets the shared flag.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/**
 * Trim screen for one picked file; the range and result panel appear only once the file has media
 * info.
 */
@Composable internal fun VideoTrimPanel() {
val ctx: Context = LocalContext.current; val scope = rememberCoroutineScope()
        val p = remember { VideoTools2.Picked() }
        // Bounds start at 0 and 1, so the initial range spans the whole clip.
        val from = remember { mutableFloatStateOf(0f) }; val to = remember { mutableFloatStateOf(1f) }
        // The cancel flag is handed over as a state object rather than a value, so setting it
        // later changes what the job can read.
        val msg = remember { mutableStateOf("") }; val cancel = remember { mutableStateOf(false) }
        // PreciseTrimSliders is rebuilt over the same states each recomposition and invoked inside
        // the card.
        Column { VideoTools2.fileCard(p); p.info?.let { info -> GroupCard { with(PreciseTrimSliders(info, from, to)) { invoke() } }
            // The flag is reset before each run, so a cancel from an earlier job never stops the
            // next one; the button stays disabled while a job is queued.
            PrimaryButton("精确裁剪并导出", enabled = !msg.value.startsWith("排队"), onClick = { cancel.value = false; msg.value = "排队中…"; scope.launch {
                runPreciseCut(info, from, to, ctx, cancel, msg) } })
            // Cancelling is only offered while the job is still queued
            if (msg.value.startsWith("排队")) PrimaryButton("取消", outlined = true, onClick = { cancel.value = true })
            // An empty message hides the result box, so nothing shows before the first export.
            if (msg.value.isNotEmpty()) ResultBox(msg.value) } } }
