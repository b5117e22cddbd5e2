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

// 新建一条笔记：用同一口令封成新文件。
private suspend fun createNote(
    context: Context, pass: MutableState<String>,
    notes: MutableState<List<Note>>,
    failed: MutableState<Int>, total: MutableState<Int>
): String {
    val target = File(Store.dir(context, "notes"), "n${System.currentTimeMillis()}.njson")
    // Sealing and reloading run together on the IO dispatcher; the state is updated only after
    // both finish, back on the caller's context.
    val (ns, bad) = withContext(Dispatchers.IO) {
        SecureCrypto.sealToFile(
            pass.value,
            noteToJson("新笔记", "").toByteArray(),
            target
        )
        // Reload with the same passphrase so the new note shows up; bad counts files this
        // passphrase fails to open.
        loadNotes(context, pass.value)
    }
    notes.value = ns
    failed.value = bad
    // Total counts every .njson file, including ones this passphrase can't read, so it can exceed
    // the readable count.
    total.value = Store.list(context, "notes", ".njson").size
    return "已创建 ${target.name}，现在共 ${ns.size} 条可读"
}
