package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.Playlists
import com.calnenor.toolbox.media.Subtitles
import kotlinx.coroutines.launch

@Composable
private fun ShelfPicker(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val t = tokens()
    val scope = rememberCoroutineScope()
    var newName by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(SquircleShape(px(16.dp)))
                .background(t.card)
                .padding(16.dp)
        ) {
            Text("加进歌单", color = t.label, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(10.dp))
            Playlists.shelves.forEach { shelf ->
                SettingRow(shelf.name, "${shelf.items.size} 首", null, "档", AppleColors.Green) { onPick(shelf.name) }
            }
            Spacer(Modifier.height(8.dp))
            // Blank or whitespace-only names keep the button disabled, so trim never yields an
            // empty name here.
            PrimaryButton("新建并加入", enabled = newName.isNotBlank()) {
                val n = newName.trim()
                // The name is captured before launching so later edits to the field don't change
                // what is created. onPick runs only after createShelf returns, so the shelf exists
                // when it is picked.
                scope.launch { Playlists.createShelf(n); onPick(n) }
            }
            Spacer(Modifier.height(8.dp))
            Field("新歌单名字", newName, { newName = it }, placeholder = "留空则加进「我的歌单」")
            Spacer(Modifier.height(8.dp))
            Text("取消", Modifier.iosPress(onDismiss).fillMaxWidth(), style = MaterialTheme.typography.bodyMedium, color = t.tint)
        }
    }
}

// Index of the last cue that has started by the given time; 0 if none has started yet.
private fun activeLine(cues: List<Subtitles.Cue>, ms: Long): Int {
    // With no cues the result is -1, not 0, so callers must check for it before indexing.
    if (cues.isEmpty()) return -1
    // Playback time arrives in milliseconds while cues are keyed in microseconds; 1500 ms compares
    // as 1500000.
    val us = ms * 1000
    var idx = 0
    // Scans in list order and stops at the first cue that starts later, so cues must be sorted by
    // startUs. Example: cue starts 0, 2000000 and 5000000 at ms 3000 (us 3000000) give 1.
    for (i in cues.indices) if (cues[i].startUs <= us) idx = i else break
    return idx
}
