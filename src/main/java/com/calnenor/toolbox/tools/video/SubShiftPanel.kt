/*
 * Reshapes subtitle timing from pasted text. Remembered states hold the source, an offset, a time
 * factor, a weld flag, a format flag and a message, and SubShiftFields edits four of them in
 * place. Tapping preview runs Subtitles.parse, then shift, scale and weld on the cues, and writes
 * a report plus a short rendering into the message state. A non-empty message reveals the result
 * box and a copy action. That action repeats the whole pipeline on the source and copies every
 * cue's text to the clipboard.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.IosSwitch
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.Subtitles
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.copyText

@Composable
internal fun SubShiftPanel() {
        val context = LocalContext.current
        // The returned scope is not kept.
        rememberCoroutineScope()
        // Each value sits in remembered state so it survives recomposition. Numbers stay as text
        // so the fields can hold half-typed input, and they are only parsed when a button is
        // tapped.
        val srcState = remember { mutableStateOf("") }
        val msState = remember { mutableStateOf("0") }
        val factorState = remember { mutableStateOf("1.0") }
        val weldState = remember { mutableStateOf(false) }
        val vttState = remember { mutableStateOf(false) }
        val msgState = remember { mutableStateOf("") }
        Column {
            GroupCard {
                // The state objects themselves are passed, so edits in the fields write straight
                // back into the values the buttons read.
                SubShiftFields(srcState, msState, factorState, weldState)
            }
            val onPreview: () -> Unit = {
                val cues = Subtitles.parse(srcState.value)
                if (cues.isEmpty()) {
                    // An empty parse stops here with a hint about blank lines and the time-line
                    // format. Because the message is now non-empty, the copy button still appears.
                    msgState.value = "没解析出条目。检查每段之间有没有空行、时间行是不是 00:00:01,000 --> 00:00:04,000"
                } else {
                    // The offset field is read as a whole number and multiplied by 1000; blank or
                    // non-numeric input counts as zero. For example, "2" gives 2000.
                    var c = Subtitles.shift(cues, (msState.value.toLongOrNull() ?: 0L) * 1000)
                    // The factor field lets several dots through, so text such as "1.2.5" fails to
                    // parse and falls back to 1.0.
                    val f = factorState.value.toDoubleOrNull() ?: 1.0
                    // Scaling runs only for a positive factor other than 1.0, so zero, negative or
                    // unparseable input leaves timings unscaled.
                    if (f != 1.0 && f > 0.0) c = Subtitles.scale(c, f)
                    // The order shift, then scale, then weld matches the copy action, so preview
                    // and copied text agree.
                    if (weldState.value) c = Subtitles.weld(c)
                    // Only the first 6 cues are rendered; the report and the note still cover the
                    // full count.
                    msgState.value = Subtitles.report(c) + "\n\n" +
                        Subtitles.toSrt(c.take(6), vttState.value) +
                        (if (c.size > 6) "\n……只预览前 6 条，共 ${c.size} 条" else "")
                }
            }
            PrimaryButton("调整并预览", onClick = onPreview)
            // The copy confirmation also counts as a message, so the copy button stays visible
            // after copying.
            if (msgState.value.isNotEmpty()) {
                ResultBox(msgState.value)
                // This parses and transforms the source again instead of reusing the preview, so
                // edits made after previewing are picked up.
                val onCopy: () -> Unit = {
                    val cues = Subtitles.parse(srcState.value)
                    var c = Subtitles.shift(cues, (msState.value.toLongOrNull() ?: 0L) * 1000)
                    val f = factorState.value.toDoubleOrNull() ?: 1.0
                    if (f != 1.0 && f > 0.0) c = Subtitles.scale(c, f)
                    if (weldState.value) c = Subtitles.weld(c)
                    copyText(context, Subtitles.toSrt(c, vttState.value))
                    msgState.value = "已复制 ${c.size} 条字幕到剪贴板"
                }
                PrimaryButton("复制全文到剪贴板", secondary = true, onClick = onCopy)
            }
        }
}

/** 字幕时间轴调整的输入：原文、整体平移毫秒、时间倍率、合并重复行。 */
@Composable
private fun ColumnScope.SubShiftFields(
    src: MutableState<String>,
    ms: MutableState<String>,
    factor: MutableState<String>,
    weld: MutableState<Boolean>,
) {
    Field("字幕原文（SRT 或 VTT）", src.value, { src.value = it }, singleLine = false)
    // The filter keeps digits and minus signs in any position, so "5-" is accepted here but fails
    // toLongOrNull and shifts by zero.
    Field("整体平移毫秒（负数提前）", ms.value, { ms.value = it.filter { c -> c.isDigit() || c == '-' } }, numeric = true)
    Field("时间倍率", factor.value, { factor.value = it.filter { c -> c.isDigit() || c == '.' } }, numeric = true,
        hint = "每条起止时间乘这个数，1.0 不变")
    SettingRow("合并重复行", subtitle = "相邻同文字的条目焊成一条", trailing = { IosSwitch(weld.value, { weld.value = it }) })
}
