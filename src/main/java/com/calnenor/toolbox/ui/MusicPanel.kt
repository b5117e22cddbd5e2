/*
 * Holds a helper that removes a playlist shelf by its name.
 */
package com.calnenor.toolbox.ui

import com.calnenor.toolbox.media.Playlists

/** 删除歌单。 */
private suspend fun dropShelf(sh: Playlists.Shelf) {
    Playlists.drop(sh.name)
}
