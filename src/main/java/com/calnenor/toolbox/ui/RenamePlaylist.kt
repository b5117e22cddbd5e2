package com.calnenor.toolbox.ui

import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.Playlists

/** Renames a playlist, saves its description and reports the outcome. */
internal suspend fun renamePlaylist(
    name: String,
    renameTo: MutableState<String>,
    descDraft: MutableState<String>,
    msg: MutableState<String>,
    editing: MutableState<Boolean>,
) {
    val ok = Playlists.rename(name, renameTo.value)
    // A refused rename leaves the playlist under its old name.
    val keep = if (ok) renameTo.value.trim() else name
    // Saves under the name the playlist now holds: the new one after a rename, the old one if
    // refused or blank.
    Playlists.setDesc(keep, descDraft.value)
    msg.value = if (ok) "改好了。" else "这个名字已经有别的歌单在用，说明改好了，名字没动。"
    editing.value = false
}
