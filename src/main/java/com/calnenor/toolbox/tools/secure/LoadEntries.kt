/*
 * Returns whatever PwVault.load gives for the current master passphrase, including null, which
 * unlockVault reports as a failed unlock.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun loadEntries(context: Context, master: MutableState<String>): List<SecureTools2.PwEntry>? =
    SecureTools2.PwVault.load(context, master.value)
