/*
 * Loads the vault with the entered passphrase on the IO dispatcher and returns a status message.
 * Only a non-null result replaces the entries and sets opened.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun unlockVault(
    context: Context,
    master: MutableState<String>,
    entries: MutableState<List<SecureTools2.PwEntry>>,
    opened: MutableState<Boolean>
): String {
    val loaded = withContext(Dispatchers.IO) { loadEntries(context, master) }
    if (loaded == null) return "口令不对（或库被改过，GCM 完整性校验没通过）。"
    entries.value = loaded
    opened.value = true
    return "已解锁，共 ${loaded.size} 条"
}
