/*
 * Shows two picker rows for the upper and lower pieces of a stitch, each labelled by whether its
 * URI is set. The caller owns both URI states and both pick callbacks. This function only reads
 * the states and forwards taps, so storing the chosen URI is left to the callbacks.
 */
package com.calnenor.toolbox.tools.image

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens

@Composable
fun ColumnScope.StitchPickRows(top: MutableState<Uri?>, pickTop: () -> Unit, bottom: MutableState<Uri?>, pickBottom: () -> Unit) {
    // The label shows at most 20 characters of the picked URI's last path segment, or none if it
    // has no path.
    SettingRow(
        label = if (top.value == null) "第一段截图" else "上段 ${top.value!!.lastPathSegment?.take(20) ?: ""}",
        sub = "选两张宽度相同、内容有重叠的滚动截图",
        icon = "上", tint = AppleColors.accent(Category.IMAGE, tokens().dark), onClick = pickTop,
    )
    // Second row hides its chevron, unlike the first.
    SettingRow(
        label = if (bottom.value == null) "第二段截图" else "下段 ${bottom.value!!.lastPathSegment?.take(20) ?: ""}",
        icon = "下", tint = AppleColors.accent(Category.IMAGE, tokens().dark), showChevron = false, onClick = pickBottom,
    )
}
