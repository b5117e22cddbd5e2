package com.calnenor.toolbox.tools.video

/**
 * Ties return b; when either value is NaN the comparison fails, so b is returned as well.
 */
private fun maxOf(a: Float, b: Float): Float {
    return if (a > b) {
        a
    } else {
        b
    }
}

private fun minOf(a: Float, b: Float): Float {
    return if (a < b) {
        a
    } else {
        b
    }
}
