/*
 * Renders one drawn tarot card as a settings row with no chevron, labelled by its place in the
 * spread and whether it is upright or reversed.
 */
package com.calnenor.toolbox.tools.play

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
internal fun ColumnScope.TarotCardRow(i: Int, card: FunTools2.Card, mode: MutableIntState) { // 占位标签 + 牌名/正逆位
    // In mode 0 every card is labelled 此问. In other modes, index i picks from POSITIONS, and any
    // index past the end of that list falls back to 补充.
    val position = if (FunTools2.readMode(mode) == 0) "此问" else FunTools2.POSITIONS.getOrElse(i) { "补充" }
    SettingRow("$position　${card.name}　${if (card.reversed) "逆位" else "正位"}", card.meaning,
        iconText = card.name.take(1), iconColor = if (card.reversed) AppleColors.orange else AppleColors.indigo,
        showChevron = false)
}
