package com.calnenor.toolbox.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Backdrop capture handle: the graphics [layer] a backdrop is recorded into,
 * plus the observable layout [coords] of that backdrop.
 */
class GlassBackdrop(val layer: GraphicsLayer?) {
    /**
     * Backed by Compose state, so readers recompose when the backdrop's layout changes; it stays
     * null until coordinates are first reported.
     */
    var coords: LayoutCoordinates? by mutableStateOf(null)
        internal set
}
