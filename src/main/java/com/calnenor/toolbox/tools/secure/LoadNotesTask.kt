/*
 * Loads notes using the passphrase's value at call time, returning them with a count that callers
 * store as failures.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LoadNotesTask(private val context: Context, private val pass: MutableState<String>) {
    operator fun invoke(): Pair<List<SecureTools2.Note>, Int> =
        SecureTools2.loadNotes(context, pass.value)
}
