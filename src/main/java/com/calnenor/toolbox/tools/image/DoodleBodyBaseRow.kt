/*
 * Shows one settings row for picking the doodle's base image; the bitmap is only read to print its
 * size, and a tap just calls onPick.
 */
package com.calnenor.toolbox.tools.image

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens

// 选底图的入口行
@Composable
internal fun ColumnScope.DoodleBase(base: Bitmap?, onPick: () -> Unit) {
    // A null base shows the empty-state title; otherwise the title gives the bitmap's
    // width×height, e.g. 底图 800×600.
    SettingRow(
        if (base == null) "还没选底图" else "底图 ${base.width}×${base.height}",
        "不选底图就在白纸上画，导出 1080×1440",
        trailing = "画",
        valueColor = AppleColors.accent(Category.IMAGE, tokens().dark), onClick = onPick,
    )
}
