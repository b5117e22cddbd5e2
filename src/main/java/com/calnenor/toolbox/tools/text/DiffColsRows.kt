/*
 * Lays out diff rows side by side, tinting the removed side of '-' rows and the added side of '+'
 * rows. Long lists stay capped until the button flips the caller's showAll flag.
 */
package com.calnenor.toolbox.tools.text

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.PrimaryButton

/**
 * Renders diff rows as two equal-width columns; showAll belongs to the caller, so expansion
 * survives this composable.
 */
@Composable
private fun ColumnScope.DiffColsRows(
    rows: List<TextTools2.DiffRow>,
    showAll: MutableState<Boolean>,
) {
            // Only the first 24 rows are shown until the user expands the list.
            val display = if (showAll.value) rows else rows.take(24)
            display.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both cells take weight 1f, so they split the row width evenly around the 6dp
                    // spacer. Only a '-' row tints its left cell; any other type leaves it
                    // transparent.
                    TextTools2.DiffCell(r.left, if (r.type == '-') Color(0x33FF453A) else Color.Transparent, Modifier.weight(1f))
                    Spacer(Modifier.width(6.dp))
                    // This mirrors the left cell: only '+' rows tint the right side.
                    TextTools2.DiffCell(r.right, if (r.type == '+') Color(0x3334C759) else Color.Transparent, Modifier.weight(1f))
                }
            }
            // With 30 rows and showAll false, display holds 24, so the button offers all 30. Once
            // showAll is set, the sizes match and it disappears; with 24 or fewer rows it never
            // shows.
            if (rows.size > display.size) {
                PrimaryButton(text = "展开全部 ${rows.size} 行", fillWidth = true, onClick = { showAll.value = true })
            }
}
