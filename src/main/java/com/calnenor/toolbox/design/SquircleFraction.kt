/*
 * Supplies a Compose Shape whose outline is a SquirclePath squircle with a corner radius scaled to
 * the shorter side.
 */
package com.calnenor.toolbox.design

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Squircle whose corner radius is a fraction of the shorter side. */
class SquircleFraction(private val fraction: Float, private val exponent: Float = 3.6f) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // For example, a 100×60 size with fraction 0.5 gives r = 30.
        val r = minOf(size.width, size.height) * fraction
        return Outline.Generic(SquirclePath.path(size.width, size.height, r, exponent))
    }
}
