/*
 * Wipes a note's backing file and returns the byte count that wipeFile reports.
 */
package com.calnenor.toolbox.tools.secure

internal class WipeNoteFileTask(private val note: SecureTools2.Note) {
    operator fun invoke(): Long = SecureTools2.SecureCrypto.wipeFile(note.file)
}
