/*
 * Suspends while storing the glass quality picked by index through prefs.setGlass: 1 is BLUR, 2 is
 * REFRACT, and any other index is FLAT.
 */
package com.calnenor.toolbox.ui

import com.calnenor.toolbox.core.GlassQuality
import com.calnenor.toolbox.core.Prefs

internal suspend fun setGlassQuality(prefs: Prefs, i: Int) = prefs.setGlass(
    when (i) {
        1 -> GlassQuality.BLUR
        2 -> GlassQuality.REFRACT
        else -> GlassQuality.FLAT
    },
)
