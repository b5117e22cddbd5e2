/*
 * Lets the user pick a video, choose one of six preset looks and adjust brightness, contrast,
 * saturation and warmth, then queues an ApplyLutJob with those settings. All settings are
 * remembered states shared with ColorAdjustContent, which edits them inside a card. The job
 * receives those state objects together with the look list and the message state.
 */
package com.calnenor.toolbox.tools.video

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

@Composable
internal fun LutPanel() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = remember { VideoTools2.Picked() }
    // Index into looks, starting at 0 (原样); brightness, saturation and warmth start at 0 and
    // contrast starts at 1.
    val look = remember { mutableStateOf(0) }
    val brightness = remember { mutableFloatStateOf(0f) }
    val contrast = remember { mutableFloatStateOf(1f) }
    val saturation = remember { mutableFloatStateOf(0f) }
    val warmth = remember { mutableFloatStateOf(0f) }
    val msg = remember { mutableStateOf("") }
    val looks = listOf("原样", "清透", "胶片", "冷调", "暖阳", "黑白")

    Column {
        VideoTools2.fileCard(p)
        p.info?.let { info ->
            GroupCard {
                with(ColorAdjustContent(looks, look, brightness, contrast, saturation, warmth)) { Content() }
            }
            // The button stays disabled while the queued message is showing, which prevents a
            // second export from starting.
            PrimaryButton("调色并导出", enabled = !msg.value.startsWith("排队")) {
                msg.value = "排队中…"
                // The job runs in the composition's coroutine scope and is cancelled when the
                // panel leaves.
                scope.launch { ApplyLutJob(info, looks, look, context, brightness, contrast, saturation, warmth, msg).execute(this) }
            }
            if (msg.value.isNotEmpty()) ResultBox(msg.value)
        }
    }
}
