/*
 * Shows an always-enabled button that puts the notes screen back into its locked state.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.PrimaryButton

@Composable
internal fun RowScope.LockButton(unlocked: MutableState<Boolean>, editing: MutableState<SecureTools2.Note?>, notes: MutableState<List<SecureTools2.Note>>, pass: MutableState<String>) {
    // Clears the open note, the loaded list and the typed passphrase together with the unlock
    // flag, so nothing from the session stays in state.
    PrimaryButton("上锁", enabled = true, onClick = {
        unlocked.value = false; editing.value = null; notes.value = emptyList(); pass.value = ""
    })
}
