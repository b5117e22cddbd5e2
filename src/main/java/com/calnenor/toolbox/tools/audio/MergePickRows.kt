/*
 * Row-level composables for three audio screens: the merge file list, the recording level meter
 * with elapsed time, and the tuner readout. All are ColumnScope extensions, so callers place them
 * inside a card's column. Each reads the Compose state holders it is given during composition, so
 * a write to a holder redraws the rows. Only the merge list calls back out, through pick. None of
 * them write the values they display.
 */
package com.calnenor.toolbox.tools.audio

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.TimeFormat
import kotlin.math.roundToInt

/** 合并音频 */
@Composable
internal fun ColumnScope.MergePickRows(
    pick: () -> Unit,
    uris: MutableState<List<Uri>>,
) {
    // An empty list shows the prompt instead of a count of zero.
    val text = if (uris.value.isEmpty()) "还没选文件" else "已选 ${uris.value.size} 段"
    // The summary row calls pick when tapped. remember(pick) rebuilds that callback only when a
    // different pick is passed in. This function never writes uris itself.
    SettingRow(
        text,
        "按选中的顺序拼接；一次最多 12 段，太长的会截到 5 分钟",
        icon = "串",
        iconColor = AppleColors.accent(Category.AUDIO, tokens().dark),
        onClick = remember(pick) { { pick() } },
    )
    // Number rows only when files are picked; the last row is flagged so the list closes cleanly.
    if (uris.value.isNotEmpty()) {
        // Rows follow list order, which is the join order, numbered from 1.
        uris.value.forEachIndexed { index, member ->
            // Show only the file name part of the last path segment, shortened for the row.
            val fileName = member.lastPathSegment?.substringAfterLast('/').orEmpty().take(22)
            // divider is false only for the last index. With 3 files, rows 1 and 2 get a divider
            // and row 3 does not.
            SettingRow("${index + 1}", value = fileName, divider = index != uris.value.size - 1)
        }
    }
}

/** 录音电平 */
@Composable
internal fun ColumnScope.AudioLevelContent(level: MutableFloatState, elapsed: MutableIntState) {
    // 电平条
    Box(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp).background(tokens().fill, RoundedCornerShape(10.dp)),
    ) {
        // The 24 bars share the strip width equally through weight(1f).
        val bars = 24
        // The row repeats the 56dp height so bars of different heights stay vertically centred in
        // the strip.
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            // Unlit bars keep a fixed 6dp height, so the full row of 24 stays visible at level 0.
            for (i in 0 until bars) {
                // Bars light from the left: level 0.5 gives 0.5 × 24 = 12, so bars 0 to 11 light;
                // 0 lights none and 1 lights all.
                val active = level.floatValue * bars > i
                // Lit bars grow from 14dp at bar 0 to 14 + 23 × 1.4 = 46.2dp at bar 23, staying
                // within the 56dp strip.
                Box(
                    Modifier.weight(1f).height(if (active) (14 + i * 1.4f).dp else 6.dp).padding(horizontal = 1.5.dp)
                        .background(if (active) AppleColors.green.copy(0.9f) else tokens().tertiaryLabel.copy(0.25f), RoundedCornerShape(2.dp)),
                )
            }
        }
    }
    // Elapsed counts seconds; clock takes milliseconds.
    SettingRow("已录", value = TimeFormat.clock(elapsed.intValue * 1000L))
    // A fixed description row; nothing in it depends on state.
    SettingRow("格式", "系统编码器，录完直接进相册「糯叽工具箱」", "M4A / AAC 128kbps")
}

/**
 * Renders the tuner readout from state holders; each value is read through its accessor, so this
 * function only displays and never writes readings.
 */
@Composable
internal fun ColumnScope.TunerReadout(
    note: MutableState<String>,
    cents: MutableFloatState,
    f: MutableFloatState,
    db: MutableFloatState,
    clarity: MutableFloatState,
    a4: MutableFloatState,
) {
    // 大字读数
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 132.dp)
            .background(tokens().fill, RoundedCornerShape(18.dp)),
        Alignment.Center,
    ) {
        // The note name, the frequency line and the cents value all come from the same holders, so
        // they refresh together when the detector writes.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The note colour comes from AudioTools3.tintColor, applied to the cents deviation.
            Text(
                noteOf(note),
                color = AudioTools3.tintColor(centsOf(cents)),
                fontSize = 46.sp,
                fontWeight = FontWeight.Bold,
            )
            // A frequency of zero or below means no pitch was detected, so a prompt replaces the
            // Hz and cents line instead of showing "0.0 Hz".
            Text(
                if (frequencyOf(f) > 0f)
                    "%.1f".format(frequencyOf(f)) + " Hz　偏差 ${centsOf(cents).roundToInt()} 音分"
                else "安静一点，弹一个键试试",
                color = tokens().secondaryLabel,
                fontSize = 13.sp,
            )
        }
    }
    // The bar is given the same cents value as the tint above, so the bar and the colour always
    // show the same deviation.
    AudioTools3.DeviationBar(centsOf(cents))

    // Clarity is a 0..1 fraction shown as a whole percent, for example 0.873 becomes 87%.
    SettingRow(
        "输入电平",
        value = "%.0f".format(dbOf(db)) + " dBFS　置信度 " +
            (clarityOf(clarity) * 100).roundToInt() + "%",
    )
    // A4 is rounded to whole Hz, so 440.4 shows as 440.
    SettingRow("A4 基准", value = "${a4Of(a4).roundToInt()} Hz")
    // The slider is disabled, so the remembered callback never fires; the range 415..466 Hz bounds
    // the A4 value it displays.
    Slider(
        value = a4Of(a4),
        onValueChange = remember { { value: Float -> setA4(a4, value) } }, // 禁用
        enabled = false,
        valueRange = 415f..466f,
        colors = calnenorSliderColors(),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    )
}

// The readout only reads its state holders; the A4 slider is disabled, so setA4 never runs.
private fun noteOf(note: MutableState<String>) = note.value
private fun centsOf(cents: MutableFloatState) = cents.floatValue
/**
 * The readout treats 0 or below from here as no pitch and shows the quiet prompt instead.
 */
private fun frequencyOf(f: MutableFloatState) = f.floatValue
/**
 * Returns the raw level; the readout rounds it with %.0f, so -23.6 shows as -24 dBFS.
 */
private fun dbOf(db: MutableFloatState) = db.floatValue
/**
 * Returns the raw 0..1 fraction that the readout multiplies by 100.
 */
private fun clarityOf(clarity: MutableFloatState) = clarity.floatValue
private fun a4Of(a4: MutableFloatState) = a4.floatValue
/**
 * The only write in this file, reachable only through the disabled slider's callback.
 */
private fun setA4(a4: MutableFloatState, value: Float) { a4.floatValue = value }
