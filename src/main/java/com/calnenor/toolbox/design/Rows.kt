package com.calnenor.toolbox.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * iOS 设置行：左侧彩色图标块（单字，或 [ToolIcons.ofChar] 对上的图标），标题与副标题，右侧值、
 * [trailing] 内容，可点时带箭头；[divider] 在行下画分隔线，[active] 在右侧加一个图标色圆点。
 * [label] 以下的具名参数是各处调用用的别名，先给的优先。
 */
@Composable
fun SettingRow(
    title: String = "",
    subtitle: String? = null,
    value: String? = null,
    icon: String? = null,
    tint: Color? = null,
    divider: Boolean = false,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    showChevron: Boolean = true,
    chevron: String? = null,
    valueColor: Color? = null,
    mono: Boolean = false,
    danger: Boolean = false,
    active: Boolean = false,
    label: String? = null,
    sub: String? = null,
    detail: String? = null,
    currentValue: String? = null,
    valueText: String? = null,
    trailingText: String? = null,
    glyph: String? = null,
    badge: String? = null,
    mark: String? = null,
    iconText: String? = null,
    emoji: String? = null,
    leading: String? = null,
    leadingIcon: String? = null,
    tag: String? = null,
    tail: String? = null,
    iconColor: Color? = null,
    iconTint: Color? = null,
    color: Color? = null,
    accent: Color? = null,
    badgeColor: Color? = null,
    showDivider: Boolean? = null,
    seg: Boolean? = null,
    onTap: (() -> Unit)? = null,
) {
    val t = tokens()
    val click = onClick ?: onTap
    val mk = icon ?: glyph ?: badge ?: mark ?: iconText ?: emoji ?: leading ?: leadingIcon ?: tag ?: tail
    val hue = tint ?: iconColor ?: iconTint ?: color ?: accent ?: badgeColor ?: t.tint
    val v = value ?: currentValue ?: valueText ?: trailingText
    val s = subtitle ?: sub ?: detail
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth()
                .then(if (click != null) Modifier.clickable(onClick = click) else Modifier)
                .heightIn(min = CalnenorMetrics.rowMinHeight)
                .padding(horizontal = CalnenorMetrics.listInset, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!mk.isNullOrEmpty()) {
                IconTile(mk, hue, CalnenorMetrics.iconTile)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(label ?: title, color = t.label, fontSize = CalnenorMetrics.bodySize)
                if (!s.isNullOrEmpty()) Text(s, color = t.secondaryLabel, fontSize = CalnenorMetrics.footnoteSize)
            }
            if (!v.isNullOrEmpty()) Text(
                v, Modifier.padding(start = 8.dp).weight(1f, fill = false),
                color = valueColor ?: if (danger) AppleColors.Red else t.secondaryLabel,
                fontSize = CalnenorMetrics.bodySize, textAlign = TextAlign.End,
                fontFamily = if (mono) FontFamily.Monospace else null,
            )
            if (active) Box(Modifier.padding(start = 8.dp).size(8.dp).clip(CircleShape).background(hue))
            if (trailing != null) {
                Spacer(Modifier.width(8.dp))
                trailing()
            }
            if (click != null && showChevron) {
                Text(chevron ?: "›", Modifier.padding(start = 6.dp), color = t.tertiaryLabel, fontSize = 20.sp)
            }
        }
        if (showDivider ?: seg ?: divider) {
            Hairline(if (mk.isNullOrEmpty()) CalnenorMetrics.listInset else CalnenorMetrics.listInset + CalnenorMetrics.iconTile + 12.dp)
        }
    }
}

/** 右侧只有一段文字 [trailing] 的设置行（按值显示），[mark] / [markColor] 是图标块。 */
@Composable
fun SettingRow(
    title: String,
    subtitle: String? = null,
    markColor: Color? = null,
    trailing: String,
    mark: String? = null,
    valueColor: Color? = null,
    divider: Boolean = false,
    onClick: (() -> Unit)? = null,
) = SettingRow(title, subtitle, trailing, mark, markColor, divider, onClick = onClick, valueColor = valueColor)

/** 标题行下接一条分段选择。 */
@Composable
fun SegRow(title: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    SettingRow(title)
    SegmentedControl(options, selected, onSelect, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

/** 分组卡片（inset grouped）：上方可带组名 [title]（[header] 同义），[content] 竖排在卡片里。 */
@Composable
fun GroupCard(
    title: String? = null,
    modifier: Modifier = Modifier,
    header: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = tokens()
    val shape = SquircleShape(px(t.groupRadius))
    Column(modifier.fillMaxWidth().padding(horizontal = CalnenorMetrics.listInset, vertical = 8.dp)) {
        (title ?: header)?.let {
            Text(it, Modifier.padding(start = 16.dp, bottom = 6.dp), color = t.secondaryLabel, fontSize = CalnenorMetrics.footnoteSize)
        }
        Column(
            Modifier.fillMaxWidth().clip(shape).background(t.card)
                .then(if (t.stroke > 0.dp) Modifier.border(t.stroke, t.strokeColor, shape) else Modifier),
            content = content,
        )
    }
}

/** 一像素分隔线，左侧缩进 [padding]。 */
@Composable
fun Hairline(padding: Dp = CalnenorMetrics.listInset) {
    val h = CalnenorMetrics.hairline(LocalDensity.current.density).dp
    Box(Modifier.fillMaxWidth().padding(start = padding).height(h).background(tokens().separator))
}

/** 小节标题（灰色小字），右侧可带一段说明 [trailing]。 */
@Composable
fun SectionLabel(text: String, trailing: String? = null) {
    val t = tokens()
    Row(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom) {
        Text(text, Modifier.weight(1f), color = t.secondaryLabel, fontSize = CalnenorMetrics.footnoteSize)
        if (trailing != null) Text(trailing, color = t.tertiaryLabel, fontSize = CalnenorMetrics.footnoteSize)
    }
}

/** 输入框上方的字段名。 */
@Composable
fun FieldLabel(text: String) {
    Text(text, Modifier.padding(bottom = 4.dp), color = tokens().secondaryLabel, fontSize = CalnenorMetrics.footnoteSize)
}
