/*
 * Holds playlist-shelf browsing state as Compose state in a singleton, so it outlives the screen
 * that shows it; loadedFor starts at -1.
 */
package com.calnenor.toolbox.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.calnenor.toolbox.net.MusicApi

internal object ShelfBrowse {
    var tab by mutableStateOf(0)
    var cards by mutableStateOf(listOf<MusicApi.PlaylistBrief>())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var loadedFor by mutableStateOf(-1)

    /**
     * Returns empty while there are no cards; a tab outside shelfTabs gives an empty name, for
     * example " · 3 个歌单".
     */
    fun subtitle() = if (cards.isEmpty()) "" else "${shelfTabs.getOrNull(tab) ?: ""} · ${cards.size} 个歌单"
}
