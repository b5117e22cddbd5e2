package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.TimeFormat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun createNote(context: Context, pass: MutableState<String>, notes: MutableState<List<SecureTools2.Note>>, failed: MutableState<Int>, unlocked: MutableState<Boolean>, total: MutableState<Int>): String {
    val dir = SecureTools2.Store.dir(context, "notes")
    // File name carries the current millisecond time, so two notes created in the same millisecond
    // would share one file.
    val out = File(dir, "n${System.currentTimeMillis()}.njson")
    // Seals the new note and re-reads the folder: readable notes plus the count of files the pass could not open
    val (notesNow, bad) = withContext(Dispatchers.IO) {
        SecureTools2.SecureCrypto.sealToFile(pass.value, SecureTools2.noteToJson("新建笔记", "在这里写正文。可以上滑图片，底部点「加密保存」。").toByteArray(Charsets.UTF_8), out)
        SecureTools2.readDir(context, "notes", pass.value)
    }
    // Unlocked only when at least one note decrypted with this pass, so a wrong pass leaves the
    // screen locked.
    notes.value = notesNow; failed.value = bad; unlocked.value = notesNow.isNotEmpty()
    // Total counts every .njson file on disk, including those the pass could not open.
    total.value = SecureTools2.Store.list(context, "notes", ".njson").size
    return "已创建 ${out.name}，密文 ${TimeFormat.bytes(out.length())}"
}
