package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.GlyphIcon
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.tokens

@Composable
private fun MiniAction(glyph: Glyph, label: String, active: Boolean, onClick: () -> Unit) {
    val t = tokens()
    Column(
        iosPress(Modifier.width(64.dp), onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When active, the circle fills with the tint and the icon switches to white so it stays
        // readable on that background.
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(if (active) t.tint else t.fill),
            contentAlignment = Alignment.Center,
        ) {
            // 主题感知的线框图标：激活态描白（落在 tint 底上），否则用 label 色
            GlyphIcon(glyph, if (active) androidx.compose.ui.graphics.Color.White else t.label, size = 18.dp)
        }
        // The 4.dp gap is the only spacing between circle and caption; the Column adds no
        // arrangement, so removing it butts the text against the icon.
        Spacer(Modifier.height(4.dp))
        // maxLines = 1 keeps every action the same height inside the fixed 64.dp width, so a long
        // label truncates instead of wrapping.
        Text(label, color = t.secondaryLabel, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}
