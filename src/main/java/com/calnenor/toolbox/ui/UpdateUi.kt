package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.IconTile
import com.calnenor.toolbox.design.CalnenorMetrics
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.update.UpdateApi

// Update notice card with its title, details and the later option.
@Composable
fun UpdateBanner(
    latest: UpdateApi.Release,
    current: String,
    onOpen: () -> Unit,
    onLater: () -> Unit,
) {
    val t = tokens()
    // Order matters: clip comes before background and clickable so both the fill and the press
    // ripple follow the squircle, and the inner padding comes last so the whole card, padding
    // included, opens the release.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(SquircleShape(px(CalnenorMetrics.groupRadius)))
            .background(t.card)
            .clickable(onClickLabel = "查看新版本", onClick = { onOpen() })
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile("新", AppleColors.orange, CalnenorMetrics.iconTile)
        Spacer(Modifier.width(12.dp))
        // Weight fills the leftover width, keeping the later option pinned to the end.
        Column(Modifier.weight(1f)) {
            Text("发现新版本 ${latest.version}", color = t.label,
                style = MaterialTheme.typography.bodyLarge)
            Text("当前 $current · ${latest.publishedAt} · 点开看更新内容",
                color = t.secondaryLabel, style = MaterialTheme.typography.bodySmall)
        }
        // This text has its own clickable, which takes the tap, so choosing later calls only
        // onLater and not onOpen; its padding enlarges the touch area beyond the glyphs.
        Text("以后再说", color = t.tertiaryLabel,
            modifier = Modifier
                .clickable(onClickLabel = "以后再说", onClick = { onLater() })
                .padding(horizontal = 8.dp, vertical = 10.dp),
            style = MaterialTheme.typography.labelMedium)
    }
}
