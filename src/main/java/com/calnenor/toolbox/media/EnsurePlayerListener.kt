/*
 * Mirrors the player's playing state into MusicPlayer and asks MusicService to refresh after
 * playing or state changes.
 */
package com.calnenor.toolbox.media

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class EnsurePlayerListener(private val context: Context) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        MusicPlayer.playing = playing
        MusicService.refresh(context)
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Only the ended state triggers onEnded, but the service refresh runs on every state
        // change.
        if (state == Player.STATE_ENDED) MusicPlayer.onEnded(context)
        MusicService.refresh(context)
    }

    override fun onPlayerError(e: PlaybackException) {
        // Clears busy and playing so the UI stops waiting; this callback does not refresh the
        // service.
        MusicPlayer.busy = false; MusicPlayer.playing = false
        MusicPlayer.error = "播放失败，再点一次这首歌试试。"
    }
}
