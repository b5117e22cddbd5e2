/*
 * Suspends while storing NATIVE for index 0 and CARTOON for any other index through
 * prefs.setStyle.
 */
package com.calnenor.toolbox.ui

import com.calnenor.toolbox.core.Prefs
import com.calnenor.toolbox.core.UiStyle

internal suspend fun setUiStyle(prefs: Prefs, i: Int) = prefs.setStyle(
    if (i == 0) UiStyle.NATIVE else UiStyle.CARTOON,
)
