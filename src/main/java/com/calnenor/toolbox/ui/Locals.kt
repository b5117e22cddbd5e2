/*
 * Declares static composition locals for preferences, glass quality, a lyrics-opening callback and
 * a bottom inset. Without a provider they default to null, BLUR, null and 84 dp.
 */
package com.calnenor.toolbox.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.GlassQuality
import com.calnenor.toolbox.core.Prefs

val LocalPrefs = staticCompositionLocalOf<Prefs?> { null }

/** 当前玻璃强度档位。 */
val LocalGlass = staticCompositionLocalOf { GlassQuality.BLUR }

/** 打开全局歌词页。 */
val LocalOpenLyrics = staticCompositionLocalOf<(() -> Unit)?> { null }

/** 底部预留高度。 */
val LocalBottomInset = staticCompositionLocalOf { 84.dp }
