/*
 * Saves an empty vault under the master password off the main thread, then sets the UI state to an
 * opened, existing, empty vault and returns a status message.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.tools.secure.SecureTools2.PwEntry
import com.calnenor.toolbox.tools.secure.SecureTools2.PwVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createVault(context: Context, master: MutableState<String>, entries: MutableState<List<PwEntry>>, opened: MutableState<Boolean>, exists: MutableState<Boolean>): String {
  // Checked before saving, so the message can warn that an existing vault was overwritten
  val had = withContext(Dispatchers.IO) { val f = PwVault.file(context).exists(); PwVault.save(context, read(master), emptyList()); f }
  // These states are written only after the save returns, so if the save throws they stay
  // unchanged.
  write(entries, emptyList()); write(opened, true); write(exists, true)
  return if (had) "已用这个口令建库，旧内容被覆盖，再也解不回来" else "已创建空库"
}
