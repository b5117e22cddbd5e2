/*
 * Stores the mode by enum name so restoreMusicPrefs can rebuild it with valueOf.
 */
package com.calnenor.toolbox.media

import com.calnenor.toolbox.App

suspend fun saveMode(m: PlayMode) { App.prefs.putString("music.mode", m.name) }
