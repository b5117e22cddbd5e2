/*
 * Shows an editable field for the master password, two-way bound to the caller's state, with a
 * hint that only salt and ciphertext are kept and nothing can be recovered.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.calnenor.toolbox.ui.Field

@Composable
internal fun ColumnScope.MasterPasswordField(masterState: MutableState<String>) {
    var master by masterState
    Field(
        "主口令",
        master,
        { master = it },
        hint = "库里只存盐与密文，不存口令；没有找回通道"
    )
}
