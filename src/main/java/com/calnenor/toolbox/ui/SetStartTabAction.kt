/*
 * Launches a coroutine in the receiver scope that saves order[i] as the start tab through prefs.
 */
package com.calnenor.toolbox.ui

import com.calnenor.toolbox.core.Prefs
import com.calnenor.toolbox.core.StartTab

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchSetStartTab(prefs: Prefs, order: List<StartTab>, i: Int) =
    launch { prefs.setStartTab(order[i]) }
