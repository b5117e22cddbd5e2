package com.calnenor.toolbox.tools.calc

/**
 * Takes radians, and callers convert degrees before passing them in.
 */
internal fun tan(x: Double) = kotlin.math.sin(x) / kotlin.math.cos(x)
