/*
 * A Compose panel for picture-in-picture export. Two file cards fill the main and window picks,
 * and a settings card edits the remembered corner index and size fraction. Once both picks have
 * info, a button launches VideoTools2.pictureInPicture in the composition's coroutine scope and
 * shows the message it returns.
 */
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

@Composable
internal fun PipPanel() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are remembered so the picked files survive recomposition, and the same instances go to
    // fileCard and to pictureInPicture.
    val main = remember {
        VideoTools2.Picked()
    }
    val sub = remember {
        VideoTools2.Picked()
    }
    // An index into corners that starts at the first entry. It is passed as state so the settings
    // card and the export read the same value.
    val corner = remember {
        mutableStateOf(0)
    }
    val size = remember {
        // Fraction of the main frame taken by the small window, kept between 0.15 and 0.50 by the
        // slider.
        mutableFloatStateOf(0.30F)
    }
    // An empty message hides the result box, and the queued text keeps the button disabled until
    // pictureInPicture returns.
    var msg by remember {
        mutableStateOf("")
    }
    // The order matters, because corner stores a position in this list.
    val corners = listOf("右上", "左上", "右下", "左下")
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        VideoTools2.fileCard(p = main, glyph = "主", label = "主视频")
        VideoTools2.fileCard(p = sub, glyph = "画", label = "小窗视频")
        GroupCard(content = {
            PipWindowSettings(corners, corner, size)(this)
        })
        if (main.info != null && sub.info != null) {
            // The button stays disabled while a job is queued
            PrimaryButton(text = "合成并导出", enabled = !msg.startsWith("排队"),
                    onClick = {
                        msg = "排队中…"
                        scope.launch {
                            // The returned message replaces the queued text, which enables the
                            // button again. Leaving the composition cancels the scope and this job
                            // with it.
                            msg = VideoTools2.pictureInPicture(ctx, main, sub, corner, size)
                        }
                    })
            if (msg.isNotEmpty()) {
                ResultBox(text = msg)
            }
        }
    }
}
