/*
 * Adds the entry typed into the form to the vault. It saves the whole new list off the main
 * thread, then updates the shown entries and clears the form.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun reencryptVault(
    nSite: MutableState<String>,
    nUser: MutableState<String>,
    nPass: MutableState<String>,
    entries: MutableState<List<SecureTools2.PwEntry>>,
    nNote: MutableState<String>,
    context: Context,
    master: MutableState<String>,
    gen: MutableState<String>
): String {
    // Throws IllegalStateException unless the site, user or password has text, so a note on its
    // own is rejected.
    check(nSite.value.isNotBlank() || nUser.value.isNotBlank() || nPass.value.isNotBlank()) { "至少填一项" }
    val next = entries.value + SecureTools2.PwEntry(
        nSite.value.trim(), nUser.value.trim(), nPass.value, nNote.value.trim()
    )
    // If saving throws, the entries and the form fields are left unchanged.
    withContext(Dispatchers.IO) { saveVault(context, master, next) }
    entries.value = next
    nSite.value = ""; nUser.value = ""; nPass.value = ""; nNote.value = ""; gen.value = ""
    return "已重新加密整库，现在 ${next.size} 条"
}
