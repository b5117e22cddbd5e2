/*
 * Lets the user pick a GIF and export a sheet of its frames, with a message string that also
 * serves as the busy flag. A click sets the progress text and then launches exportGifFrameSheet in
 * the panel's coroutine scope. That function's callback writes the final success or failure text
 * back into msg.
 */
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
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

@Composable
internal fun GifFramesPanel() {
    val ctx = LocalContext.current
    // The scope is cancelled when this panel leaves composition, which stops an export that is
    // still running.
    val scope = rememberCoroutineScope()
    // Remembered so the picked file survives recomposition.
    val p = remember { VideoTools2.Picked() }
    // An empty message hides the result box. Only the progress text starts with "拆", so the
    // success and failure messages re-enable the button.
    var msg by remember { mutableStateOf("") }
    
        Column {
            // The button and result box render only once the picked file has media info. The info
            // captured by the click is the one current at that recomposition.
            VideoTools2.fileCard(p, "G", "挑一个 GIF 动图")
            // The button stays disabled while the "拆帧中…" progress message is shown
            p.info?.let { info -> PrimaryButton("拆帧并导出拼板", enabled = !msg.startsWith("拆")) { msg = "拆帧中…"; scope.launch { exportGifFrameSheet(ctx, info) { msg = it } } }; if (msg.isNotEmpty()) ResultBox(msg) }
        }
    
}
