package com.calnenor.toolbox.design

import androidx.compose.animation.core.SpringSpec

/**
 * Spring presets and rubber-band overscroll.
 */
object CalnenorMotion {
    const val SHEET_DAMPING = 0.85f
    const val SHEET_STIFFNESS = 400f
    /**
     * Ratio 1 is critically damped, so screen transitions settle without overshoot; sheet and
     * segment ratios below 1 bounce slightly.
     */
    const val SCREEN_DAMPING = 1f
    const val SCREEN_STIFFNESS = 158f
    const val SEGMENT_DAMPING = 0.8f
    const val SEGMENT_STIFFNESS = 1218f

    fun <T> sheet(): SpringSpec<T> =
        SpringSpec(dampingRatio = SHEET_DAMPING, stiffness = SHEET_STIFFNESS)

    fun <T> screen(): SpringSpec<T> =
        SpringSpec(dampingRatio = SCREEN_DAMPING, stiffness = SCREEN_STIFFNESS)

    /** Segment selection spring. */
    fun <T> segment(): SpringSpec<T> =
        SpringSpec(dampingRatio = SEGMENT_DAMPING, stiffness = SEGMENT_STIFFNESS)

    /** Press / micro spring. */
    val press: SpringSpec<Float> = SpringSpec(dampingRatio = 0.9f, stiffness = 10_000f)

    /** Rubber band with c = 0.55 * dimension: f*c/(f + c). Returns the damped overscroll offset, 0 when not overscrolled. */
    fun rubberBand(overscroll: Float, dimension: Float): Float {
        val c = 0.55f * dimension
        // With dimension 100, c is 55, so an overscroll of 55 moves only 27.5; output approaches c
        // but never reaches it.
        return if (overscroll <= 0f) 0f else overscroll * c / (overscroll + c)
    }
}
