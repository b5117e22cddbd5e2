package com.calnenor.toolbox.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

/** 线稿工具图标:纯 [color] 描线,[inset] 为水平内缩(按 24 格计). */
@Composable
fun GlyphIcon(glyph: Glyph, color: Color, size: Dp, modifier: Modifier = Modifier, inset: Float = 1.2f) {
    // The drawing lambda is cached per glyph, color and inset, so Canvas gets the same instance
    // across recompositions unless one of these changes; size only affects the modifier.
    val draw = remember(glyph, color, inset) {
        val ink: DrawScope.() -> Unit = {
            val s = this.size.minDimension
            val pad = inset / 24f * s
            drawContext.transform.translate(pad, 0f)
            val p = (s - 2f * pad) / 24f
            try {
                // p is one grid unit: with s = 48 and inset 1.2, pad = 2.4 and p = 1.8.
                GlyphDraw(this, glyph, color, p)
            } finally {
                // Undo the shift even if drawing throws, so later draws in this scope are not left
                // offset by pad.
                drawContext.transform.translate(-pad, 0f)
            }
        }
        ink
    }
    Canvas(modifier.size(size), draw)
}
