/*
 * Renders the header for the selected tool on the tool screen. It shows a tile tinted by the
 * tool's category accent next to the title and a category line. Below them come the summary and an
 * optional note, then bottom spacing that separates the header from the next list item.
 */
package com.calnenor.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.design.ToolTile

/** Header item of the tool screen list; shows nothing when no tool is selected. */
@Composable
internal fun LazyItemScope.ToolItemContent(
    tool: ToolDescriptor?,
    tokens: CalnenorTokens,
) {
    // Shadowing the parameter gives the rest of the body a non-null tool.
    val tool = tool ?: return
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            ToolTile(tool, AppleColors.accent(tool.category, tokens.dark), 46.dp, true)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column the row width left after the 46dp tile and 12dp spacer,
            // so long titles wrap instead of pushing the tile.
            Column(Modifier.weight(1f)) {
                Text(tool.title, color = tokens.label, style = MaterialTheme.typography.titleMedium)
                // The suffix reflects only networkRequired: either "needs network" or "processed
                // on device".
                Text(
                    tool.category.label + if (tool.networkRequired) " · 需要联网" else " · 本机处理",
                    color = tokens.tertiaryLabel, style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(tool.summary, color = tokens.secondaryLabel, style = MaterialTheme.typography.bodySmall)
        // Order sets precedence. An unimplemented tool gets only the scheduling note, even if it
        // needs the network. The media note appears only for implemented, offline tools, and all
        // other tools get no note.
        val note = when {
            !tool.implemented -> "这个工具还在排期里"
            tool.networkRequired -> "这条要联网：只发文字请求，不传文件"
            tool.tier == Tier.MEDIA -> "全程在本机处理，音视频不出设备"
            else -> null
        }
        // The 4dp spacer is added only with the note, so tools without one leave no extra gap.
        if (note != null) {
            Spacer(Modifier.height(4.dp))
            Text(note, color = tokens.tertiaryLabel, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(14.dp))
    }
}
