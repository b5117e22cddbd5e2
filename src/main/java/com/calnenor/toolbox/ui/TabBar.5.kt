package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Notice
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.IconTile
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens

// This part of the TabBar file holds the notice card: a row with a status icon,
// a title with optional detail text, and an open and dismiss action.
@Composable
fun NoticeCard(modifier: Modifier = Modifier) {
    val t = tokens()
    val ctx = LocalContext.current
    // With no title set, nothing is drawn at all; detail and uri are ignored in that case.
    val title = Notice.title ?: return
    // Every kind other than FAIL counts as success, so a new kind would show the green download
    // tile.
    val ok = Notice.kind != Notice.Kind.FAIL
    // The shape is built once and shared by shadow and clip so the shadow outline matches the
    // clipped card corners.
    val sq = SquircleShape(px(16.dp))
    // Shadow comes before clip so it is drawn outside the rounded bounds instead of being cut off.
    Row(
        modifier.fillMaxWidth()
            .padding(horizontal = 14.dp).padding(bottom = 6.dp)
            .shadow(10.dp, sq, clip = false, ambientColor = t.shadowKey, spotColor = t.shadowKey)
            .clip(sq).background(t.card).padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(if (ok) Glyph.DOWNLOAD else Glyph.BELL, if (ok) AppleColors.green else AppleColors.red, 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = t.label, maxLines = 1, style = MaterialTheme.typography.titleSmall)
            // Blank detail is treated like null, so the title stays vertically centred alone.
            Notice.detail?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = t.secondaryLabel, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        // The open action only appears when a uri exists; dismiss is always offered.
        if (Notice.uri != null) {
            Text("打开", style = MaterialTheme.typography.bodyMedium, color = t.tint,
                modifier = Modifier.padding(horizontal = 10.dp).iosPress { Notice.open(ctx) })
        }
        Text("知道", style = MaterialTheme.typography.bodyMedium, color = t.tertiaryLabel,
            modifier = Modifier.iosPress { Notice.dismiss() })
    }
}
