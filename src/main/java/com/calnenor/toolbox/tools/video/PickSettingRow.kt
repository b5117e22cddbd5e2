/*
 * Shows a tappable settings row whose title reports how many images are in the shared uris list,
 * tinted with the video accent for the current theme, and runs pick on click.
 */
package com.calnenor.toolbox.tools.video

import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens

@Composable
fun ColumnScope.PickSettingRow(pick: () -> Unit, uris: MutableState<List<Uri>>) {
    val sub = if (uris.value.isEmpty()) "还没选图片" else "已选 ${uris.value.size} 张"
    val tint = AppleColors.accent(Category.VIDEO, tokens().dark)
    SettingRow(
        title = sub,
        subtitle = "按你选中的顺序播；一次最多 60 张",
        icon = "图",
        tint = tint,
        onClick = remember(pick) { { pick() } },
    )
}
