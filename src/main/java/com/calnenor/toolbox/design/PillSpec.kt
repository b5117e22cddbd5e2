package com.calnenor.toolbox.design

import androidx.compose.ui.unit.Dp

/**
 * Pill geometry: centre position as fractions of the container, size and corner in dp.
 */
data class PillSpec(
    val centerFraction: Float,
    val width: Dp,
    val height: Dp,
    val corner: Dp,
    val centerFractionY: Float = 0.5f,
)
