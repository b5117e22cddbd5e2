/*
 * Builds the body of a barcode maker card inside the given ColumnScope, reading and writing state
 * objects that the caller owns and passes in. The text field edits content and the segmented
 * control writes the chosen index into kind, and both changes show up on the next recomposition.
 * The button then hands kind, content, preview and msg to CodeTools.BarcodeMaker.render.
 */
package com.calnenor.toolbox.tools.image

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.Codes
import com.calnenor.toolbox.ui.Field

private class BarcodeMakerCardContent(
    private val tokens: CalnenorTokens,
    private val content: MutableState<String>,
    private val kind: MutableIntState,
    private val preview: MutableState<Bitmap?>,
    private val msg: MutableState<String?>,
) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) = with(groupCard) {
                Field("要编码的文本", content.value, { content.value = it })

                // The row's value and the control's selection both use kind.intValue as an index
                // into Codes.formats, so kind must stay within that list's bounds. For example,
                // kind = 1 shows the second format name in both places.
                SettingRow(
                    title = "类型",
                    value = Codes.formats[kind.intValue],
                    iconText = "码",
                    tint = AppleColors.accent(Category.IMAGE, tokens.dark),
                )
                SegmentedControl(
                    options = Codes.formats,
                    selected = kind.intValue,
                    onSelect = { kind.intValue = it },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )

                Spacer(Modifier.height(8.dp))
                // Rendering runs only when the button is tapped, not while the user types. The
                // state objects themselves are passed rather than their current values.
                PrimaryButton("生成预览", onClick = {
                    CodeTools.BarcodeMaker.render(kind, content, preview, msg)
                })
                Spacer(Modifier.height(8.dp))
            }
}
