/*
 * Creates a new encrypted note file and refreshes the note list and Compose states from it. It
 * names the file "n" plus the current millisecond time, seals a JSON note under the current pass,
 * then reloads every note with the same pass on the IO dispatcher. The first overload fills an
 * empty note and reports how many notes are readable. The second writes starter body text, also
 * sets the unlocked flag, and reports the ciphertext size.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.tools.secure.SecureTools2.Note
import com.calnenor.toolbox.tools.secure.SecureTools2.SecureCrypto
import com.calnenor.toolbox.tools.secure.SecureTools2.Store
import com.calnenor.toolbox.tools.secure.SecureTools2.loadNotes
import com.calnenor.toolbox.tools.secure.SecureTools2.noteToJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.calnenor.toolbox.media.TimeFormat

// 新建一条笔记：用同一口令封成新文件。
private suspend fun createNote(
    context: Context, pass: MutableState<String>,
    notes: MutableState<List<Note>>,
    failed: MutableState<Int>, total: MutableState<Int>
): String {
    // The millisecond timestamp keeps the name unique for each creation, and the ".njson" suffix
    // is what the total count filters on.
    val target = File(Store.dir(context, "notes"), "n${System.currentTimeMillis()}.njson")
    // Sealing comes before loading so the reloaded list already holds the new note; the pair is
    // the readable notes and the count of files this pass could not open.
    val (ns, bad) = withContext(Dispatchers.IO) {
        SecureCrypto.sealToFile(
            pass.value,
            noteToJson("新笔记", "").toByteArray(),
            target
        )
        loadNotes(context, pass.value)
    }
    notes.value = ns
    failed.value = bad
    // Total counts every ".njson" file whichever pass sealed it, so it can be larger than the
    // readable list.
    total.value = Store.list(context, "notes", ".njson").size
    return "已创建 ${target.name}，现在共 ${ns.size} 条可读"
}

private suspend fun createNote(context: Context, pass: MutableState<String>, notes: MutableState<List<SecureTools2.Note>>, failed: MutableState<Int>, unlocked: MutableState<Boolean>, total: MutableState<Int>): String {
    val dir = SecureTools2.Store.dir(context, "notes")
    val out = File(dir, "n${System.currentTimeMillis()}.njson")
    // Seals the new note and re-reads the folder: readable notes plus the count of files the pass could not open
    val (notesNow, bad) = withContext(Dispatchers.IO) {
        SecureTools2.SecureCrypto.sealToFile(pass.value, SecureTools2.noteToJson("新建笔记", "在这里写正文。可以上滑图片，底部点「加密保存」。").toByteArray(Charsets.UTF_8), out)
        SecureTools2.loadNotes(context, pass.value)
    }
    // Unlocked turns true only when at least one file opened with this pass.
    notes.value = notesNow; failed.value = bad; unlocked.value = notesNow.isNotEmpty()
    total.value = SecureTools2.Store.list(context, "notes", ".njson").size
    // The message reports the sealed file's size on disk, read after the write finished.
    return "已创建 ${out.name}，密文 ${TimeFormat.bytes(out.length())}"
}
