/*
 * Wraps the fixed RotationNoteRow in a GroupCard, invoking it in the card's column scope.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.media.MediaInfo

internal object RotationNoteCard {
    @Composable
    operator fun invoke(info: MediaInfo) {
        // Shows only the fixed rotation note; nothing from info is displayed here.
        GroupCard(content = { with(RotationNoteRow) { invoke() } })
    }
}
