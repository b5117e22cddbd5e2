/*
 * Draws the tarot page's inputs: a segmented picker for the spread mode and a text field for the
 * seed. Both read and write through FunTools2 helpers, not the state objects directly.
 */
package com.calnenor.toolbox.tools.play

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.ui.Field

@Composable
internal fun ColumnScope.TarotControls(modes: List<String>, mode: MutableIntState, seedText: MutableState<String>) { // 牌阵 + 种子
    // The index chosen here, read back through readMode, is the value TarotCardRow compares with 0
    // when it picks a position label.
    SegmentedControl(modes, FunTools2.readMode(mode), { FunTools2.writeMode(mode, it) }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp))
    // Every edit goes straight through writeSeedText, and the field always shows what readSeedText
    // returns.
    Field("种子（留空就用新随机数）", FunTools2.readSeedText(seedText), { FunTools2.writeSeedText(seedText, it) }, hint = "同一个种子抽出同一组牌，方便复现给别人看")
}
