/*
 * Shows the latest generated password with its bit count and grade, which the caller computes and
 * passes in as fixed values.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

/** Generated password row showing its strength; tapping fills it into the password field. */
internal class SecureTools2GeneratedResult(
    private val bits: Int,
    private val grade: String,
    private val gen: MutableState<String>,
    private val nPass: MutableState<String>,
    private val msg: MutableState<String>,
) {
    @Composable operator fun ColumnScope.invoke() {
        SettingRow(
            title = "生成结果",
            detail = gen.value,
            value = "$bits bit · $grade",
            badge = "随",
            tint = AppleColors.Teal,
            showChevron = false,
        ) {
            // Reads gen at tap time, so the current generated value is copied, not the one present
            // when this row was built; a confirmation goes into the shared message state.
            nPass.value = gen.value
            msg.value = "已填进上面的密码框。"
        }
    }
}
