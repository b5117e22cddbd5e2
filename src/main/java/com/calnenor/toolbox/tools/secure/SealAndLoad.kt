/*
 * Seals a blank note into the target file under the current pass, then loads every note with that
 * pass. Because the seal runs first, the returned pair includes the new note.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.tools.secure.SecureTools2.Note
import com.calnenor.toolbox.tools.secure.SecureTools2.SecureCrypto
import com.calnenor.toolbox.tools.secure.SecureTools2.loadNotes
import com.calnenor.toolbox.tools.secure.SecureTools2.noteToJson
import java.io.File

// 先把一条新笔记用口令封好写盘，再按同一口令读出全部笔记。
private suspend fun sealAndLoad(
    target: File,
    context: Context,
    pass: MutableState<String>
): Pair<List<Note>, Int> {
    SecureCrypto.sealToFile(
        pass.value,
        noteToJson("新笔记", "").toByteArray(),
        target
    )
    // This runs on the caller's dispatcher, since it does not switch context itself.
    return loadNotes(context, pass.value)
}
