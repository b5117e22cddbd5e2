package com.calnenor.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MusicPlayer

// Lists the next few tracks in the play queue.
@Composable
private fun QueueList() {
    val tokens = tokens()
    val ctx = LocalContext.current
    val queue = MusicPlayer.queue
    val meIdx = MusicPlayer.queueIndex
    // Shows at most the six tracks after the current one; drop(meIdx + 1) yields an empty list
    // when the current track is last or the index is past the end, e.g. queue of 5, meIdx 4 gives
    // nothing.
    val upcoming = queue.drop(meIdx + 1).take(6)
    if (upcoming.isEmpty()) return  // 最后一首：不放"接下来"
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        Text("接下来", color = tokens.tertiaryLabel,
            style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(4.dp))
        // Each row replays by looking the track up again with indexOf at click time, so a
        // reordered queue still resolves it, but duplicate tracks always map to the first match.
        upcoming.forEachIndexed { i, t ->
            SettingRow(
                title = t.title,
                subtitle = t.artist,
                leadingEmoji = "乐",
                leadingColor = AppleColors.accent(Category.AUDIO, tokens.dark),
                divider = i != upcoming.lastIndex,
                onClick = remember(ctx, t) { { MusicPlayer.playFrom(ctx, MusicPlayer.queue.indexOf(t)) } }
            )
        }
    }
}
