/*
 * Tries the current pass against every stored note off the main thread and publishes the notes
 * only when at least one opens.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.tools.secure.SecureTools2.Note
import com.calnenor.toolbox.tools.secure.SecureTools2.loadNotes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun unlockNotes(
    context: Context, pass: MutableState<String>,
    notes: MutableState<List<Note>>,
    failed: MutableState<Int>, unlocked: MutableState<Boolean>
): String {
    val r = withContext(Dispatchers.IO) { loadNotes(context, pass.value) }
    val (ns, bad) = r
    // When nothing opens, the notes, failed and unlocked states are left as they were. Three
    // readable and one bad gives "已解锁 3 条，另有 1 个…".
    return if (ns.isEmpty()) {
        "这条口令解不开任何笔记（试过 $bad 个文件）。" +
            "没有找回通道，口令忘了就是真的没了。"
    } else {
        notes.value = ns
        failed.value = bad
        unlocked.value = true
        "已解锁 ${ns.size} 条" + if (bad > 0) "，另有 $bad 个文件口令不对解不开" else ""
    }
}
