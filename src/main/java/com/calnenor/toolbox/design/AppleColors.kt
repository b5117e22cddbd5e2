/*
 * Holds the app's fixed color palette as Compose colors: light and dark surface and label colors,
 * named hues with lower-case aliases, and per-category accents and shadow colors. Callers handle
 * light or dark mode in one of two ways: they pick the Light or Dark field, or they pass a dark
 * flag to accent, shadowKey and shadowFill.
 */
package com.calnenor.toolbox.design

import androidx.compose.ui.graphics.Color
import com.calnenor.toolbox.core.Category

/**
 * Color palette used by the UI, as ARGB values.
 */
object AppleColors {
    // surfaces
    val LightBackground = Color(0xFFFFFFFF)
    val LightGrouped = Color(0xFFF2F2F7)
    val LightCard = Color(0xFFFFFFFF)
    val LightLabel = Color(0xFF000000)
    val LightSecondaryLabel = Color(0x993C3C43)   // 60%
    val LightTertiaryLabel = Color(0x613C3C43)    // 38%
    val LightSeparator = Color(0x4A3C3C43)        // 29%
    val LightFill = Color(0x1E787880)             // 12%
    val LightTint = Color(0xFF34C759)

    /**
     * Each Dark field mirrors the Light field of the same role, so a screen switches mode by
     * swapping the prefix.
     */
    val DarkBackground = Color(0xFF0E1418)
    val DarkGrouped = Color(0xFF161F26)
    val DarkCard = Color(0xFF1B262E)
    val DarkLabel = Color(0xFFFFFFFF)
    val DarkSecondaryLabel = Color(0x9DEBF0F5)    // 62%
    val DarkTertiaryLabel = Color(0x5CEBF0F5)     // 36%
    val DarkSeparator = Color(0x29EBF0F5)         // 16%
    val DarkFill = Color(0x3D788C9E)              // 24%
    val DarkTint = Color(0xFF30D158)

    // semantic / category hues
    val Green = Color(0xFF34C759)
    val Red = Color(0xFFFF3B30)
    val RedDark = Color(0xFFFF453A)
    val Orange = Color(0xFFFF9500)
    val Gray = Color(0xFF8E8E93)
    val TabGray = Color(0xFF7A7E83)      // inactive tab
    val TabGrayDark = Color(0xFF98989F)  // inactive tab, dark mode
    val Blue = Color(0xFF007AFF)
    val BlueDark = Color(0xFF0A84FF)
    val Yellow = Color(0xFFFFCC00)
    val Pink = Color(0xFFFF2D55)
    val Teal = Color(0xFF5AC8FA)
    val Mint = Color(0xFF00C7BE)
    val Indigo = Color(0xFF5856D6)
    val Brown = Color(0xFFA2845E)
    val Cyan = Color(0xFF32ADE6)

    // lower-case names used by the tools for the same hues
    @get:JvmName("greenHue") val green get() = Green
    /**
     * Each alias getter reads the capitalized field, so changing a hue there changes both names;
     * JvmName is needed because both properties would otherwise compile to the same getGreen-style
     * getter.
     */
    @get:JvmName("redHue") val red get() = Red
    @get:JvmName("orangeHue") val orange get() = Orange
    @get:JvmName("grayHue") val gray get() = Gray
    @get:JvmName("blueHue") val blue get() = Blue
    @get:JvmName("indigoHue") val indigo get() = Indigo
    @get:JvmName("yellowHue") val yellow get() = Yellow
    @get:JvmName("tealHue") val teal get() = Teal
    @get:JvmName("pinkHue") val pink get() = Pink

    /** Category accent. Blue/red swap to the brighter dark-mode values. */
    fun accent(category: Category, dark: Boolean): Color = when (category) {
        // The when has no else branch, so every Category value needs a case here. Example:
        // accent(VIDEO, true) gives BlueDark, while accent(AUDIO, true) and accent(AUDIO, false)
        // both give Pink.
        Category.VIDEO  -> if (dark) BlueDark else Blue
        Category.AUDIO  -> Pink
        // IMAGE and TEXT use colors that have no named field, and they stay the same in both
        // modes.
        Category.IMAGE  -> Color(0xFFFF9F0A)
        Category.TEXT   -> Color(0xFF30B0C7)
        Category.NET    -> Mint
        Category.SYSTEM -> Gray
        Category.CALC   -> Teal
        Category.SECURE -> if (dark) RedDark else Red
        Category.DOC    -> Green
        Category.FUN    -> Yellow
    }

    /** Shadow colors for light and dark mode. */
    fun shadowKey(dark: Boolean) =
        if (dark) Color(0xB202060A) else Color(0x240C1C48)
    /**
     * Used together with shadowKey, and like it, returns a separate color for dark mode.
     */
    fun shadowFill(dark: Boolean) =
        if (dark) Color(0x8002080A) else Color(0x1A0C1C48)
}
