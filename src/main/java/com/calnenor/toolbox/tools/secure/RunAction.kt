/*
 * Runs a suspending action and stores its text in out, or the text onError builds from a failure,
 * then clears busy.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.MutableState

suspend fun runAction(
    run: suspend () -> String,
    onError: (Throwable) -> String,
    out: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val result = try {
        run()
    } catch (t: Throwable) {
        onError(t)
    }
    out.value = result
    busy.value = false
}
