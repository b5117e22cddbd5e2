/*
 * Stores the lyric-bar flag as "1" or "0", the form restoreMusicPrefs reads back.
 */
package com.calnenor.toolbox.media

import com.calnenor.toolbox.App

suspend fun saveLyricBar(on: Boolean) { App.prefs.putString("music.lyricBar", if (on) "1" else "0") }
