package com.calnenor.toolbox.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed geometry and type sizes used across the design system.
 */
object CalnenorMetrics {
    /** Minimum height of a form/list row. */
    val rowMinHeight: Dp = 44.dp
    val listInset: Dp = 16.dp

    /**
     * Same as rowMinHeight, so bars and rows share one height.
     */
    val barHeight: Dp = 44.dp
    val largeTitleSize: TextUnit = 34.sp
    val bodySize: TextUnit = 17.sp
    val footnoteSize: TextUnit = 13.sp

    /** Grouped-inset section corner radius. */
    val groupRadius: Dp = 14.dp

    /** Row icon tile. */
    val iconTile: Dp = 29.dp
    /** Large row icon tile. */
    val iconTileLarge: Dp = 54.dp
    /**
     * On the 29dp iconTile this 13dp radius leaves only 3dp of straight edge per side.
     */
    val iconTileRadius: Dp = 13.dp

    /** 1px in dp, never more than 1dp. */
    fun hairline(density: Float): Float = (1f / density.coerceAtLeast(1f)).coerceAtMost(1f)

    /** Spacing between cards. */
    val cardGap: Dp = 22.dp

    val switchWidth: Dp = 51.dp
    val switchHeight: Dp = 31.dp
    /**
     * Knob is 4dp shorter than the 31dp track, leaving a 2dp gap around it when centred
     * vertically.
     */
    val switchKnob: Dp = 27.dp

    val segmentedHeight: Dp = 32.dp

    val tabHeight: Dp = 49.dp
}
