/*
 * Wraps CurrentBitrateRow in a GroupCard, building the row from the given media info and invoking
 * it in the card's column scope.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.media.MediaInfo

internal object CurrentBitrateCard {
    @Composable
    operator fun invoke(info: MediaInfo) {
        // Wraps the per-item card content so it renders inside a GroupCard.
        GroupCard(content = { with(CurrentBitrateRow(info)) { invoke() } })
    }
}
