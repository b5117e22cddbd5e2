package com.calnenor.toolbox.design

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** iOS 式点按：按下缩小一点，松手触发 [onClick]。 */
fun Modifier.iosPress(onClick: () -> Unit): Modifier = composed {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, CalnenorMotion.press, label = "press")
    graphicsLayer { scaleX = scale; scaleY = scale }.clickable(src, null, onClick = onClick)
}

/** 同 [Modifier.iosPress]，[modifier] 作第一个参数。 */
@JvmName("iosPressOn")
fun iosPress(modifier: Modifier, onClick: () -> Unit): Modifier = modifier.iosPress(onClick)

/** 滑条配色：tint 轨道、白色圆钮。 */
@Composable
fun calnenorSliderColors(): SliderColors {
    val t = tokens()
    return SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = t.tint, inactiveTrackColor = t.fill)
}

/**
 * 大按钮，tint 实底白字，[fillWidth] 时铺满宽度（默认按文字宽，几个并排放进一行也都看得见）；[secondary] 浅底 tint 字，[outlined] 描边，[ghost] 只有字，
 * [destructive] 换成红色，[prominent] 更高更粗，[tail] 字后带箭头。[title] / [label] 同 [text]。
 */
@Composable
fun PrimaryButton(
    text: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    ghost: Boolean = false,
    outlined: Boolean = false,
    destructive: Boolean = false,
    prominent: Boolean = false,
    tail: Boolean = false,
    fillWidth: Boolean = false,
    icon: ImageVector? = null,
    title: String? = null,
    label: String? = null,
    onClick: () -> Unit,
) {
    val t = tokens()
    val hue = if (destructive) AppleColors.Red else t.tint
    val solid = !secondary && !ghost && !outlined
    val fg = if (solid) Color.White else hue
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier.then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .then(if (enabled) Modifier.iosPress(onClick) else Modifier.alpha(0.4f))
            .heightIn(min = if (prominent) 50.dp else 44.dp)
            .clip(shape)
            .background(if (solid) hue else if (secondary) hue.copy(alpha = 0.14f) else Color.Transparent)
            .then(if (outlined) Modifier.border(1.dp, hue, shape) else Modifier)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = fg)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            (title ?: label ?: text) + if (tail) "  ›" else "", color = fg, fontSize = CalnenorMetrics.bodySize,
            fontWeight = if (prominent) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/** 小胶囊标签，[danger] 时为红色。 */
@Composable
fun Chip(text: String, danger: Boolean = false) {
    val c = if (danger) AppleColors.Red else tokens().tint
    Text(
        text, Modifier.clip(CircleShape).background(c.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = c, fontSize = 12.sp,
    )
}

/** iOS 开关：开时轨道为 tint，圆钮弹簧滑动。[on] / [onChange] 同 [checked] / [onCheckedChange]。 */
@Composable
fun IosSwitch(
    checked: Boolean = false,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    on: Boolean? = null,
    onChange: ((Boolean) -> Unit)? = null,
) {
    val t = tokens()
    val value = on ?: checked
    val change = onCheckedChange ?: onChange
    val travel = CalnenorMetrics.switchWidth - CalnenorMetrics.switchKnob - 4.dp
    val x by animateDpAsState(if (value) travel else 0.dp, CalnenorMotion.segment(), label = "knob")
    Box(
        modifier.size(CalnenorMetrics.switchWidth, CalnenorMetrics.switchHeight)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(if (value) t.tint else t.fill)
            .toggleable(value, enabled = enabled && change != null, role = Role.Switch) { change?.invoke(it) }
            .padding(2.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.offset(x = x).size(CalnenorMetrics.switchKnob).shadow(2.dp, CircleShape).background(Color.White))
    }
}

/**
 * iOS 分段选择器，选中块带弹簧滑到选中项；[selectedIndex] 不在范围内时不画选中块。
 * [items] / [labels]、[selected] / [current]、[onSelected] / [onChange] 是别名。
 */
@Composable
fun SegmentedControl(
    options: List<String> = emptyList(),
    selectedIndex: Int = 0,
    onSelect: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
    items: List<String>? = null,
    labels: List<String>? = null,
    selected: Int? = null,
    current: Int? = null,
    onSelected: ((Int) -> Unit)? = null,
    onChange: ((Int) -> Unit)? = null,
) {
    val t = tokens()
    val opts = items ?: labels ?: options
    val idx = selected ?: current ?: selectedIndex
    val pick = onSelect ?: onSelected ?: onChange
    if (opts.isEmpty()) return
    val thumb = RoundedCornerShape(7.dp)
    BoxWithConstraints(
        modifier.fillMaxWidth().height(CalnenorMetrics.segmentedHeight)
            .clip(RoundedCornerShape(9.dp)).background(t.fill).padding(2.dp),
    ) {
        val w = maxWidth / opts.size
        val x by animateDpAsState(w * idx.coerceIn(0, opts.lastIndex), CalnenorMotion.segment(), label = "segment")
        if (idx in opts.indices) {
            Box(
                Modifier.offset(x = x).width(w).fillMaxHeight().shadow(2.dp, thumb)
                    .background(if (t.dark) Color(0xFF636366) else Color.White),
            )
        }
        Row(Modifier.fillMaxSize()) {
            opts.forEachIndexed { i, s ->
                Box(
                    Modifier.weight(1f).fillMaxHeight().clickable(enabled = pick != null) { pick?.invoke(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        s, color = t.label, fontSize = 13.sp, maxLines = 1,
                        fontWeight = if (i == idx) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/** 带标签的单行输入框；[password] 时用圆点遮住内容。 */
@Composable
fun AppTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    password: Boolean = false,
) {
    val t = tokens()
    TextField(
        value, onValueChange, modifier,
        label = { Text(label) },
        placeholder = if (placeholder.isEmpty()) null else ({ Text(placeholder, color = t.tertiaryLabel) }),
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
        shape = RoundedCornerShape(10.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = t.fill, unfocusedContainerColor = t.fill,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            focusedTextColor = t.label, unfocusedTextColor = t.label,
        ),
    )
}
