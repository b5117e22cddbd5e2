package com.calnenor.toolbox.ui

import com.calnenor.toolbox.media.Playlists

/** Drops the playlist, then goes back. */
internal suspend fun dropPlaylist(name: String, onBack: () -> Unit) {
    // The drop finishes before going back, since this call suspends first.
    Playlists.drop(name)
    onBack()
}
