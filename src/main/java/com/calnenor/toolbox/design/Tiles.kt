package com.calnenor.toolbox.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.core.ToolDescriptor

/**
 * 彩色图标块：[data] 是 [Glyph]，或 [ToolIcons.ofChar] 对得上的单字时画白色线稿图标，
 * 其余文字直接白字居中；[large] 用大圆角。
 */
@Composable
fun IconTile(data: Any, color: Color, size: Dp = CalnenorMetrics.iconTile, large: Boolean = false) {
    val t = tokens()
    val shape = SquircleShape(px(if (large) t.tileRadiusLarge else t.tileRadius))
    val glyph = data as? Glyph ?: ToolIcons.ofChar(data.toString())
    Box(
        Modifier.size(size).clip(shape).background(color)
            .then(if (t.stroke > 0.dp) Modifier.border(t.stroke, t.strokeColor, shape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (glyph != null) GlyphIcon(glyph, Color.White, size * 0.62f)
        else Text(data.toString(), color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** 工具的图标块，图标按 [ToolIcons.of] 取。 */
@Composable
fun ToolTile(tool: ToolDescriptor, color: Color, size: Dp = CalnenorMetrics.iconTile, large: Boolean = false) =
    IconTile(ToolIcons.of(tool), color, size, large)

/** 空状态：灰色大图标块（[icon] 同 [IconTile] 的 data）、标题和一段说明，居中。 */
@Composable
fun EmptyState(icon: Any, title: String, body: String) {
    val t = tokens()
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconTile(icon, AppleColors.Gray, CalnenorMetrics.iconTileLarge, large = true)
        Spacer(Modifier.height(14.dp))
        Text(title, color = t.label, fontSize = CalnenorMetrics.bodySize, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(body, color = t.secondaryLabel, fontSize = CalnenorMetrics.footnoteSize, textAlign = TextAlign.Center)
    }
}
