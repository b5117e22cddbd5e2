/*
 * Wipes one note's file, then refreshes the shared state. It closes the editor, reloads the notes
 * with the current passphrase, stores the failure count, and recounts the stored note files.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.TimeFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WipeAndReloadNote(
    private val context: Context,
    private val note: SecureTools2.Note,
    private val editing: MutableState<SecureTools2.Note?>,
    private val pass: MutableState<String>,
    private val notes: MutableState<List<SecureTools2.Note>>,
    private val failed: MutableState<Int>,
    private val total: MutableState<Int>,
) {
    suspend operator fun invoke(): String {
        // File work runs on the IO dispatcher. The state writes after each call run back on the
        // caller's context.
        val got = withContext(Dispatchers.IO) { WipeNoteFileTask(note).invoke() }
        editing.value = null
        val (ns, bad) = withContext(Dispatchers.IO) { LoadNotesTask(context, pass).invoke() }
        notes.value = ns; failed.value = bad
        // This counts the listed files, not the decoded notes.
        total.value = SecureTools2.Store.list(context, "notes", ".njson").size
        return "已覆写随机 + 清零再删除，回收 ${TimeFormat.bytes(got)}"
    }
}
