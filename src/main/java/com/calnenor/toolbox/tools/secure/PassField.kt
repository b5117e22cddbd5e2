/*
 * Shows the pass input and writes each edit straight into the shared pass state, which the sealing
 * and unlocking code reads.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

// 口令框。
@Composable
fun ColumnScope.PassField(pass: MutableState<String>) {
    Field("口令", pass.value, { pass.value = it },
        hint = "口令不写入任何文件，只用来派生密钥")
}
