/*
 * Loads a track's lyric text and parses it as LRC cues.
 */
package com.calnenor.toolbox.media

import android.content.Context
import com.calnenor.toolbox.net.MusicTrack

suspend fun loadLyrics(context: Context, track: MusicTrack) {
    val cues = LocalMusic.lyricOf(context, track) ?: return
    // Cues are applied only while this track is still current, so a late load for a skipped song
    // is dropped.
    if (MusicPlayer.current?.id == track.id && cues.isNotBlank())
        MusicPlayer.lyricCues = Subtitles.parseLrc(cues)
}
