/*
 * Draws the GIF settings inside a caller's column and writes every choice straight into the states
 * passed in. The first row shows how many images are picked and opens the picker. A slider sets
 * width and a segmented control sets fps, so the caller sees each change on its next read of width
 * or fps.
 */
package com.calnenor.toolbox.tools.image

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.design.tokens
import kotlin.math.roundToInt

/**
 * uris, width and fps are owned by the caller, and this composable only reads and writes them.
 */
@Composable
fun ColumnScope.GifSettingsGroup(
    pick: () -> Unit,
    uris: MutableState<List<Uri>>,
    width: MutableIntState,
    fps: MutableIntState,
) {
    // Bound to the frame count shown to the user; the export takes at most the first 40 of these.
    val frameCount = uris.value.size
    // The subtitle limit of 20 * 2 is 40 frames, the same cap the export applies with take(40).
    SettingRow(
        title = if (frameCount == 0) "还没选图" else "已选 $frameCount 帧",
        subtitle = "按顺序循环播放，一次最多 ${20 * 2} 帧",
        badge = "动",
        badgeColor = AppleColors.accent(Category.IMAGE, tokens().dark),
        onClick = pick,
    )
    // The label reads width directly, so it updates while the slider moves.
    SettingRow("宽度", trailingText = "${width.intValue} px")
    // The slider gives floats; rounding keeps width an integer pixel count between 120 and 640.
    Slider(
        value = width.intValue.toFloat(),
        onValueChange = { width.intValue = it.roundToInt() },
        valueRange = 120f..640f,
        colors = calnenorSliderColors(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    )
    // If fps holds a value outside this list, indexOf gives -1 and no segment shows as selected.
    val fpsChoices = listOf(3, 5, 6, 8, 12)
    SettingRow("帧率", trailingText = "${fps.intValue} fps")
    // Picking a segment stores the number at that index, so index 4 stores 12 fps.
    SegmentedControl(
        items = fpsChoices.map { it.toString() },
        selectedIndex = fpsChoices.indexOf(fps.intValue),
        onSelect = { fps.intValue = fpsChoices[it] },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
    )
}
