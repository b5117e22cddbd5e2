package com.calnenor.toolbox.tools.video

import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.media.MediaInfo

internal object ComposableSingletonsVideoTools2Kt11 {
    @Composable
    operator fun invoke(info: MediaInfo) {
        // Wraps the per-item card content so it renders inside a GroupCard.
        GroupCard(content = { with(VideoTools2Lambda11Content(info)) { invoke() } })
    }
}
