/*
 * Renders four text fields bound to caller-owned state, and each edit writes straight back so the
 * caller always reads the current values.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.ui.Field

/** Credential input fields: site, user name, password and note. */
internal class SecureTools2CredentialFields(
    private val nSite: MutableState<String>,
    private val nUser: MutableState<String>,
    private val nPass: MutableState<String>,
    private val nNote: MutableState<String>,
) {
    /**
     * This is an extension on ColumnScope, so it must be invoked inside a Column and the fields
     * stack vertically.
     */
    @Composable operator fun ColumnScope.invoke() {
        Field("网站", nSite.value, { nSite.value = it })
        Field("用户名", nUser.value, { nUser.value = it })
        Field("密码", nPass.value, { nPass.value = it })
        // The note is the one field explicitly set to multi-line input.
        Field("备注", nNote.value, { nNote.value = it }, singleLine = false)
    }
}
