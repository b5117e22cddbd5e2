/*
 * Renders the subtitle text field, a size label with a segmented selector, and an offset field,
 * reading and writing the caller's states directly.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.ui.Field

/**
 * Lays out the subtitle form; sizeIdx must stay a valid index into sizes, which the label row and
 * the segmented control both read.
 */
@Composable private fun ColumnScope.SubtitleFields(
    sizes: List<String>,
    srt: MutableState<String>,
    sizeIdx: MutableState<Int>,
    shift: MutableState<String>,
) {
    // The multi-line field replaces srt with the full edited text on every change.
    Field("字幕文本（SRT 或 VTT）", srt.value, { srt.value = it }, singleLine = false)
    SettingRow(label = "字号", value = sizes[sizeIdx.value])
    // Picking a segment writes its index straight back into sizeIdx.
    SegmentedControl(sizes, sizeIdx.value, { sizeIdx.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
    // Only digits and a minus sign are kept in the offset input
    Field("整体偏移毫秒", shift.value, { shift.value = it.filter { c -> c.isDigit() || c == '-' } }, numeric = true)
}
