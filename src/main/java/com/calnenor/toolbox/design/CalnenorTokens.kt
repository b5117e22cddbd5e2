package com.calnenor.toolbox.design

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
