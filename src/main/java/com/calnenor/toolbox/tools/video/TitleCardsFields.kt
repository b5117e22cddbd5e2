/*
 * Draws the title-card inputs as a callable object. invoke reads the head and tail URI states to
 * label two tappable rows that start the picker callbacks, and it filters what is typed into the
 * hold-time state.
 */
package com.calnenor.toolbox.tools.video

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.ui.Field

/** Group card rows: optional head and tail images plus how long each one is held. */
internal class TitleCardsFields(
    private val pickHead: () -> Unit, private val pickTail: () -> Unit,
    private val headState: MutableState<Uri?>,
    private val tailState: MutableState<Uri?>,
    private val holdState: MutableState<String>,
) {
    /**
     * Called as TitleCardsFields(...)(this) inside a group card, so every recomposition builds a
     * fresh instance over the same states.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Shows at most 20 characters of the last path segment, or a hint when no head image is
        // picked.
        SettingRow( headState.value
            ?.let { "片头 ${(it.lastPathSegment ?: "").take(20)}" } ?: "片头图（可留空）",
            subtitle = "只取第一张，按正片分辨率重画后顺序接上", iconText = "头",
            accent = AppleColors.accent(Category.VIDEO, tokens().dark),
            onClick = pickHead)
         // A URI with no last path segment leaves just the prefix in the label. The tail row draws
         // no divider.
         SettingRow( tailState.value
            ?.let { "片尾 ${(it.lastPathSegment ?: "").take(20)}" } ?: "片尾图（可留空）", iconText = "尾",
            accent = AppleColors.accent(Category.VIDEO, tokens().dark),
            divider = false, onClick = pickTail)
         // Only digits and dots are kept, so several dots can remain; parsing later falls back to
         // a default if the text is not a number.
         Field(label = "每张停留（秒）", value = holdState.value, onValueChange = { holdState.value =
            it.filter { c: Char -> c.isDigit() || c == '.' } }, numeric = true)
    }
}
