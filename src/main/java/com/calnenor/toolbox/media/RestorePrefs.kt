/*
 * Reads the saved play mode, lyric-bar flag and panel flag into MusicPlayer.
 */
package com.calnenor.toolbox.media

import com.calnenor.toolbox.App

suspend fun restoreMusicPrefs() {
    // An unknown stored name makes valueOf throw, which falls back to ORDER.
    val m = runCatching { PlayMode.valueOf(App.prefs.readString("music.mode", "ORDER")) }
        .getOrDefault(PlayMode.ORDER)
    MusicPlayer.mode = m
    MusicPlayer.lyricBar = (App.prefs.readString("music.lyricBar", "1") == "1")
    MusicPlayer.pinnedPanel = App.prefs.readString("music.pinnedPanel", "0") == "1"
}
