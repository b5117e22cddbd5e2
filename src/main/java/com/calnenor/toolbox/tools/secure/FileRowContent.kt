/*
 * Shows one stored private shot as a settings row, with no chevron, titled with its file name.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.TimeFormat

@Composable
internal fun ColumnScope.FileRowContent(v: SecureTools2.PrivateShot) {
        // The subtitle joins the store's stamp for the file and its formatted byte size with a
        // middle dot, and length() is read from disk each time this composes.
        SettingRow(v.file.name, "${SecureTools2.Store.stamp(v.file)} · ${TimeFormat.bytes(v.file.length())}", icon = "图", iconColor = AppleColors.indigo, showChevron = false)
}
