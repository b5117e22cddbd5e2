/*
 * Runs the write-back on the IO dispatcher, keeping encryption and file work off the calling
 * thread, and returns its status message.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveNote(note: SecureTools2.Note, pass: MutableState<String>, eTitle: MutableState<String>, eBody: MutableState<String>): String =
    withContext(Dispatchers.IO) { saveNoteEdits(note, pass, eTitle, eBody) }
