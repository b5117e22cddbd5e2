/*
 * Holds one media info and, when invoked in a column scope, emits a single row labelled 当前 with
 * that media's video bitrate label and resolution.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.MediaInfo

class CurrentBitrateRow(private val info: MediaInfo) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Shows the current video bitrate label and resolution from the given media info.
        SettingRow("当前", info.videoBitrateLabel, info.resolution)
    }
}
