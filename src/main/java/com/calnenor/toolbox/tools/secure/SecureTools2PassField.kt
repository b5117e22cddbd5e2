/*
 * Renders one passphrase text field bound to caller-owned state, with each keystroke written back
 * into that state.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.ui.Field

internal class SecureTools2PassField(private val pass: MutableState<String>) {
    @Composable operator fun ColumnScope.invoke() {
        Field("口令", pass.value, { pass.value = it })
    }
}
