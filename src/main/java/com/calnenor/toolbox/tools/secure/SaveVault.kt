/*
 * Writes the given entry list through PwVault.save, using whatever master passphrase the state
 * holds right now.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun saveVault(
    context: Context,
    master: MutableState<String>,
    list: List<SecureTools2.PwEntry>
) {
    SecureTools2.PwVault.save(context, master.value, list)
}
