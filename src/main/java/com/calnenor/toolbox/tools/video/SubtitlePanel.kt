/*
 * Builds the subtitle burn-in screen. Remembered states hold the picked file, editable SRT text, a
 * size index and a raw shift string, and the form fields are laid out inline inside one group
 * card. Once the picked file has info, the export button sets the message to a queued text and
 * launches burnSrtSubtitles with the states themselves. The job therefore reads the current values
 * and can write its progress or result back into msg. The button stays disabled while that message
 * starts with the queued prefix.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/**
 * Screen for burning SRT subtitles into the picked video, with a size choice and a millisecond
 * time shift.
 */
@Composable
internal fun SubtitlePanel() {
        val ctx = LocalContext.current
        // Jobs launched here belong to the composition, so leaving the screen cancels a running
        // export.
        val scope = rememberCoroutineScope()

        val p = remember { VideoTools2.Picked() }
        // Starts with two sample cues separated by a blank line, so an export works before the
        // user types anything.
        val srt = remember {
            mutableStateOf(
                "1\n00:00:00,000 --> 00:00:02,500\n示例字幕第一行\n\n" +
                "2\n00:00:02,500 --> 00:00:05,000\n第二行，可以中英混排"
            )
        }
        // Index into sizes and passed on as the size choice, starting at the middle entry.
        val sizeIdx = remember { mutableStateOf(1) }
        // Kept as raw text so the field accepts a partial entry such as "-"; anything that does
        // not parse as a Long is sent as zero.
        val shift = remember { mutableStateOf("0") }
        val msg = remember { mutableStateOf("") }

        // The order of this list fixes what each sizeIdx value means: 0 is small, 1 medium and 2
        // large.
        val sizes = listOf("小", "中", "大")

        Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
            VideoTools2.fileCard(p)

            GroupCard {
                SettingRow("字幕文本 (SRT)", trailing = "可编辑")
                // A fixed 150 dp height keeps long subtitle text from stretching the card.
                androidx.compose.material3.OutlinedTextField(
                        value = srt.value,
                        onValueChange = { srt.value = it },
                        modifier =
                                Modifier.fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 8.dp)
                                        .height(150.dp),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        shape = RoundedCornerShape(12.dp))
                SettingRow("字号")
                com.calnenor.toolbox.design.SegmentedControl(
                        items = sizes,
                        selected = sizeIdx.value,
                        onSelected = { sizeIdx.value = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
                SettingRow("时间偏移 ms", trailing = null)
                // Unlike the other numeric fields, this one applies no character filter, so any
                // typed text reaches shift.
                com.calnenor.toolbox.ui.Field(
                        label = "偏移(毫秒，可负数)",
                        value = shift.value,
                        onValueChange = { shift.value = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
            }

            // The export button and result only appear once a file has been picked and its info is
            // available.
            p.info?.let { i ->
                val ready = !msg.value.startsWith("排队")
                PrimaryButton(
                        "压制并导出",
                        enabled = ready,
                        onClick = {
                            msg.value = "排队中…"
                            scope.launch { burnSrtSubtitles(srt, msg, shift, i, ctx, sizeIdx) }
                        })
                if (msg.value.isNotEmpty()) ResultBox(msg.value)
            }
        }
}
