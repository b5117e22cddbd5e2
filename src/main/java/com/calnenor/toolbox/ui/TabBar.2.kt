package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.design.GlyphIcon

// A single tab: its glyph, its label and a marker shown while the tab is playing.
@Composable
private fun RowScope.TabItem(label: String, glyph: Glyph, selected: Boolean, playing: Boolean, onClick: () -> Unit) {
    val t = tokens()
    // The tint marks only the selected tab; the others take the gray that matches the dark or
    // light theme.
    val c = if (selected) t.tint else if (t.dark) AppleColors.TabGrayDark else AppleColors.TabGray
    // weight(1f) gives every tab in the row an equal share of the width.
    Column(
        Modifier
            .weight(1f)
            .fillMaxSize()
            .iosPress(onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 25dp glyph sits centred in a fixed 26dp box, so every tab's icon area has the same
        // height.
        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) { GlyphIcon(glyph, c, 25.dp) }
        Spacer(Modifier.height(2.dp))
        Text(
            label, color = c, fontSize = 10.sp, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (playing) {
            Spacer(Modifier.height(2.dp))
            // Only a playing tab draws this 2dp tint bar under the label, so the column grows by
            // 4dp and Arrangement.Center shifts that tab's glyph and label up by 2dp relative to
            // its neighbours.
            Box(Modifier.size(14.dp, 2.dp).clip(CircleShape).background(t.tint))
        }
    }
}
