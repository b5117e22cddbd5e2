/*
 * Draws the doodle tool's pen controls: a colour palette, a width slider and a sticker-text field.
 * Each control writes straight into a state holder that the caller passes in and owns, so this
 * function keeps no state of its own. The summary row and the swatches both read idx, so tapping a
 * swatch moves the tick and the ●/○ string together. The pen width is held as a fraction, not as
 * pixels.
 */
package com.calnenor.toolbox.tools.image

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.ui.Field
import kotlin.math.roundToInt

// 笔色：色盘单选
@Composable
internal fun ColumnScope.DoodlePen(
    pal: List<Int>,
    idx: MutableIntState,
    pen: MutableFloatState,
    label: MutableState<String>,
) {
    // The summary shows one dot per palette entry, filled at the selected index. For example,
    // three colours with idx 1 give ○  ●  ○.
    SettingRow("笔色",
        value = pal.indices.joinToString("  ") { if (it == idx.value) "●" else "○" })
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // A swatch's list position is its selection index, and its ARGB int is converted to a
        // Compose colour for the fill.
        pal.forEachIndexed { i, argb ->
            Box(Modifier.width(32.dp).height(32.dp).background(ImageTools2.toComposeColor(argb), RoundedCornerShape(10.dp))
                .clickable { idx.value = i }, contentAlignment = Alignment.Center) {
                // Only the swatch whose index equals idx gets the white tick.
                if (i == idx.value)
                    Text("✓", color = Color(0xFFFFFFFF), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
        }
    }

    // 笔宽：滑条
    SettingRow("笔宽", value = "${(pen.value * 1000).roundToInt()} ‰")
    // The slider keeps pen between 0.003 and 0.04. The row above shows that value per mille, so
    // 0.015 reads as 15 ‰.
    Slider(pen.value, { pen.value = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        valueRange = 0.003f..0.04f, colors = calnenorSliderColors())

    // 贴纸文字
    Field("贴纸文字", label.value, { label.value = it })
}
