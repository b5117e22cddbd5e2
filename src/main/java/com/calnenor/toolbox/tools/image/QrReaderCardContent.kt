/*
 * Shows one tappable row for choosing an image. Once thumb holds a bitmap, its title shows the
 * size, such as 1080×1920; before that it shows a placeholder. Tapping the row calls the pick
 * callback supplied by the caller.
 */
package com.calnenor.toolbox.tools.image

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.design.SettingRow

private class QrReaderCardContent(
    private val thumb: MutableState<Bitmap?>,
    private val tokens: CalnenorTokens,
    private val pick: () -> Unit,
) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) = with(groupCard) {
                SettingRow(
                    title = thumb.value?.let { "${it.width}×${it.height}" } ?: "还没选图",
                    subtitle = "相册里的照片、截图都行，全程本机识别",
                    iconText = "扫",
                    tint = AppleColors.accent(Category.IMAGE, tokens.dark),
                    onClick = pick,
                )
            }
}
