/*
 * Builds the title-card screen. Remembered states hold the main video, the head and tail image
 * URIs, the hold seconds and a result message, and TitleCardsFields edits them through two image
 * pickers and a text field. When the export button is tapped, the message turns to a queued text
 * and a TitleCardsJob runs in the composition scope with those same states, writing its outcome
 * back to the result.
 */
package com.calnenor.toolbox.tools.video

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMultiImagePicker
import kotlinx.coroutines.launch

@Composable
internal fun TitleCardsPanel() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This screen picks through VideoTools3, whose Picked type TitleCardsJob expects.
    val video = remember { VideoTools3.Picked() }
    val head = remember { mutableStateOf<Uri?>(null) }
    val tail = remember { mutableStateOf<Uri?>(null) }
    // Seconds is kept as text with a default of 1.5, so parsing happens at export time.
    val seconds = remember { mutableStateOf("1.5") }
    val result = remember { mutableStateOf("") }

    // Each picker accepts several images but keeps only the first; an empty selection sets the
    // slot back to null.
    val pickHead = rememberMultiImagePicker { list -> head.value = list.firstOrNull() }
    val pickTail = rememberMultiImagePicker { list -> tail.value = list.firstOrNull() }

    Column(verticalArrangement = Arrangement.Top) {
        VideoTools3.fileCard(video, glyph = "正", label = "正片视频")
        GroupCard {
            // The pickers and states are wrapped in a new TitleCardsFields each recomposition and
            // invoked with this card's column scope.
            TitleCardsFields(pickHead, pickTail, head, tail, seconds)(this)
        }
        // The export button appears only once a main video has info and at least one of the head
        // or tail images is picked; either side alone is enough.
        if (video.info != null && (head.value != null || tail.value != null)) {
            PrimaryButton(
                text = "接上并导出",
                enabled = !result.value.startsWith("排队"),
                onClick = {
                    result.value = "排队中…"
                    scope.launch { TitleCardsJob(video, seconds, context, head, tail, result)(this) }
                },
            )
        }
        if (result.value.isNotEmpty()) ResultBox(result.value)
        // This note is always shown, with or without a picked video.
        ResultBox(
            text = "做的是硬切换：正片与图卡统一重编码成同分辨率后顺序接起来。淡入淡出、叠化这类要跨片段混像素的转场，系统编码器不给接口，排在后面。",
        )
    }
}
