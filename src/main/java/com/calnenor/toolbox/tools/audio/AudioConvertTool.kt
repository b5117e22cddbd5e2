/*
 * Screen that converts a picked audio file in two ways: one button decodes it to WAV through
 * decodeWavStatus, and another remuxes an AAC track to M4A through runQueued. Both launch
 * coroutines from the remembered scope and report into one message state. The WAV path receives
 * that state object, and the M4A path writes it through the msg delegate.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.launch

/** 音频格式转换：解码导出 WAV，AAC 源可无损转出 M4A。 */
@Composable
internal fun AudioConvertTool() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val p = remember { AudioTools.Picked() }
    // The state object is kept separately from the delegate below so that decodeWavStatus can be
    // handed the holder and write results into it.
    val msgState = remember { mutableStateOf("") }
    var msg by msgState

    Column {
        AudioTools.fileCard(p)
        // Nothing below the file card is drawn until a file has been picked and its info read;
        // returning from the Column skips both buttons and any message.
        val info = p.info ?: return@Column

        // Each click launches its own coroutine that receives info and ctx as they were at this
        // composition.
        PrimaryButton("导出 WAV（无损解码）", onClick = {
            scope.launch { decodeWavStatus(msgState, info, ctx) }
        })

        Spacer(Modifier.height(8.dp))

        // Lossless remux to M4A is only possible when the source audio track is already AAC.
        val isAac = info.audioMime?.contains("mp4a") == true
        // The button stays visible for non-AAC sources but is disabled, so the explanation below
        // can say why.
        PrimaryButton("无损转出 M4A（仅 AAC 源）", Modifier, isAac, true, onClick = {
            scope.launch {
                // The progress text replaces any earlier result and stays until the remux succeeds
                // or fails.
                msg = "重封装中…"
                // Failures from the queued remux are caught here and shown as the message text
                // instead of escaping the coroutine.
                runCatching {
                    // runQueued takes a task name, the file's display name and an action label.
                    // Its block passes its parameter straight to toM4aOutcome, and the block's
                    // result is the URI shown on success.
                    runQueued("音频格式转换", info.displayName, "无损转出 M4A") { toM4aOutcome(ctx, info, it) }
                }.onSuccess { uri -> msg = "已转出 M4A\n$uri" }
                    .onFailure { e -> msg = "失败：${e.message}" }
            }
        })

        if (!isAac) {
            // Gives the source codec name for the note that explains why the M4A button is
            // disabled.
            val srcName = MediaInfo.shortCodecLabel(info.audioMime)
            ResultBox("源音轨是 $srcName，不是 AAC，所以不做无损转出；要 M4A 得先解码再编码，排在第二批。")
        }
        // An empty message means nothing has run yet, so no result box is shown.
        if (msg.isNotEmpty()) ResultBox(msg)
    }
}
