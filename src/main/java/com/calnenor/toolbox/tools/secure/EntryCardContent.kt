/*
 * Shows one vault entry as three rows: site with note, then user name and password, where tapping
 * either of the last two passes its value to copyText and writes a confirmation to msg.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.tools.secure.SecureTools2.PwEntry
import com.calnenor.toolbox.ui.copyText

internal class EntryCardContent(private val entry: PwEntry, private val context: Context, private val bits: Int, private val grade: String, private val msg: MutableState<String>) {
  @Composable fun ColumnScope.Content() {
    SettingRow(if (entry.site.isBlank()) "（无网站）" else entry.site, if (entry.note.isBlank()) "没有备注" else entry.note, null, "站", AppleColors.blue, true, null, null)
    SettingRow("用户名", null, if (entry.user.isBlank()) "—" else entry.user, "户", AppleColors.green, true, null, { copyText(context, entry.user); write(msg, "已复制用户名。") })
    // The row shows the bits and grade supplied by the caller, not the password itself, and the
    // message uses a placeholder when the site is blank.
    SettingRow("密码", "强度 $grade；点一下复制，它不会自己消失，配合「剪贴板自动清理」用", "$bits bit", "码", AppleColors.indigo, false, null, { copyText(context, entry.pass); write(msg, "已复制「${entry.site.ifBlank { "这条" }}」的密码。") })
  }
}
