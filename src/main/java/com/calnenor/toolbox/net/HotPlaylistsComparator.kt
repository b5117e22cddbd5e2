/*
 * Sorts playlist briefs so that larger plays counts come first, by comparing b with a.
 */
package com.calnenor.toolbox.net

/** 按播放量降序 */
class HotPlaylistsComparator<T> : Comparator<MusicApi.PlaylistBrief> {
    override fun compare(a: MusicApi.PlaylistBrief, b: MusicApi.PlaylistBrief): Int = b.plays.compareTo(a.plays)
}
