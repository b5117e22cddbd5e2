/*
 * Reads the pass text and hands it to loadShots.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * unlockShots treats the Int as files the pass failed to open.
 */
internal suspend fun loadShotsForUnlock(
    context: Context,
    pass: MutableState<String>,
): Pair<List<SecureTools2.PrivateShot>, Int> =
    SecureTools2.loadShots(context, SecureToolsComposable.passText(pass))
