/*
 * Defines one theme's colour and shape values, builds them from AppleColors according to a dark
 * flag and a cartoon style, and publishes them through a static composition local that composables
 * read with tokens(). The local's default is the light, non-cartoon set, so a composable outside
 * any provider still gets usable tokens. Because the local is static, providing a different token
 * set recomposes the whole subtree under the provider, not only the composables that read it.
 */
package com.calnenor.toolbox.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Colour and shape tokens for one theme.
 */
data class CalnenorTokens(
    val dark: Boolean,

    // --- backgrounds ---
    val background: Color,
    /** Grouped form/list background. */
    val grouped: Color,
    /** Raised card on grouped. */
    val card: Color,

    // --- labels ---
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val separator: Color,

    // --- fills / chrome ---
    val fill: Color,
    val tint: Color,
    /** Hairline rim stroke (top -> bottom). */
    val rimHi: Color,
    val rimLo: Color,
    /** Glass under-tone. */
    val glassTint: Color,
    /** Glass chrome base. */
    val barSurface: Color,
    /** Card drop shadow. */
    val shadowKey: Color,

    // --- cartoon palette ---
    /** Cartoon skin; false = flat glass. */
    val cartoon: Boolean = false,
    val groupRadius: Dp = 14.dp,
    val tileRadius: Dp = 13.dp,
    val tileRadiusLarge: Dp = 16.dp,
    /** Cartoon outline width and colour (0 / transparent = flat glass). */
    val stroke: Dp = 0.dp,
    val strokeColor: Color = Color.Transparent,
)

/** 当前主题的 token，由界面根部提供；没提供时按浅色苹果原生。 */
val LocalCalnenorTokens = staticCompositionLocalOf { calnenorTokens(dark = false) }

/** 读当前主题的 token。 */
@Composable
@ReadOnlyComposable
fun tokens(): CalnenorTokens = LocalCalnenorTokens.current

/** 按深浅色和界面风格（[cartoon] = 圆润卡通：圆角更大、带描边）取 [AppleColors] 组出一套 token。 */
fun calnenorTokens(dark: Boolean, cartoon: Boolean = false): CalnenorTokens = with(AppleColors) {
    // The label colour is chosen once because it feeds two fields: label itself and the cartoon
    // strokeColor, which is this label at alpha 0.35 in dark or 0.8 in light.
    val label = if (dark) DarkLabel else LightLabel
    // Most colours pick the Dark or Light AppleColors entry, while rims, glass tint and the light
    // bar surface are literal ARGB values. The cartoon flag only changes geometry and outline:
    // cartoon gives radii 22, 14 and 22dp with a 1.5dp stroke. Flat gives 14, 13 and 16dp with a
    // 0dp stroke and a transparent colour, which matches the constructor defaults.
    CalnenorTokens(
        dark = dark,
        background = if (dark) DarkBackground else LightBackground,
        grouped = if (dark) DarkGrouped else LightGrouped,
        card = if (dark) DarkCard else LightCard,
        label = label,
        secondaryLabel = if (dark) DarkSecondaryLabel else LightSecondaryLabel,
        tertiaryLabel = if (dark) DarkTertiaryLabel else LightTertiaryLabel,
        separator = if (dark) DarkSeparator else LightSeparator,
        fill = if (dark) DarkFill else LightFill,
        tint = if (dark) DarkTint else LightTint,
        rimHi = if (dark) Color(0x40FFFFFF) else Color(0xB3FFFFFF),
        rimLo = if (dark) Color(0x33000000) else Color(0x14000000),
        glassTint = if (dark) Color(0x29FFFFFF) else Color(0x1F787880),
        barSurface = if (dark) DarkCard else Color(0xFFF9F9F9),
        shadowKey = shadowKey(dark),
        cartoon = cartoon,
        groupRadius = if (cartoon) 22.dp else 14.dp,
        tileRadius = if (cartoon) 14.dp else 13.dp,
        tileRadiusLarge = if (cartoon) 22.dp else 16.dp,
        stroke = if (cartoon) 1.5.dp else 0.dp,
        strokeColor = if (cartoon) label.copy(alpha = if (dark) 0.35f else 0.8f) else Color.Transparent,
    )
}
