/*
 * Encrypts the edited title and body over the note's file with the current passphrase and returns
 * a status message.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.TimeFormat

internal fun saveNoteEdits(note: SecureTools2.Note, pass: MutableState<String>, eTitle: MutableState<String>, eBody: MutableState<String>): String {
    SecureTools2.SecureCrypto.sealToFile(pass.value, SecureTools2.noteToJson(eTitle.value, eBody.value).toByteArray(Charsets.UTF_8), note.file)
    // The length is read after the write, so it shows the new encrypted size.
    return "已加密写回 ${note.file.name}（${TimeFormat.bytes(note.file.length())}）"
}
