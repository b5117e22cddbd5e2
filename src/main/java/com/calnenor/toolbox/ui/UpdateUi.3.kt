package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens

/** 版本路径轻标签,muted 时弱化显示。 */
@Composable
private fun VersionChip(text: String, muted: Boolean = false) {
    // The corner radius goes through px(), so it tracks screen density.
    val t = tokens()
    Box(
        Modifier
            .clip(SquircleShape(7.dp.px()))
            .background(if (muted) t.fill else t.tint)
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        // The label is white only on the tint fill; muted switches both the background and the
        // text color, so the two branches must change together to keep contrast.
        Text(text, style = tsOf(600, 12, -0.2f), color = if (muted) t.secondaryLabel else Color.White)
    }
}
