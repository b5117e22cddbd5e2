/*
 * Saves a fetched playlist and its loaded tracks through Playlists.adopt, holding busy true
 * meanwhile, then opens the shelf or puts the error into note.
 */
package com.calnenor.toolbox.ui

import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.Playlists
import com.calnenor.toolbox.net.MusicApi
import com.calnenor.toolbox.net.MusicTrack

/** Adopts a fetched playlist through Playlists, toggling busy and reporting the outcome in note. */
internal class PlaylistAdoption(
    private val busy: MutableState<Boolean>,
    private val brief: MusicApi.PlaylistBrief,
    private val tracks: MutableState<List<MusicTrack>>,
    private val onOpenShelf: (String) -> Unit,
    private val note: MutableState<String>,
) {
    suspend fun run() {
        busy.value = true
        // busy is reset before fold, so it also clears on failure; a blank name opens the shelf
        // under an id label, and a null error message leaves note empty.
        runCatching { Playlists.adopt(brief, tracks.value) }.also { busy.value = false }.fold(
            onSuccess = {
                onOpenShelf(brief.name.ifBlank { "歌单 ${brief.id}" })
                note.value = ""
            },
            onFailure = { error -> note.value = error.message.orEmpty() },
        )
    }
}
