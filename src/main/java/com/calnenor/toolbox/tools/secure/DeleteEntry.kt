/*
 * Saves the vault without the entry at detailIdx, then publishes the shorter list and clears the
 * detail selection.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.tools.secure.SecureTools2.PwEntry
import com.calnenor.toolbox.tools.secure.SecureTools2.PwVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteEntry(context: Context, entries: MutableState<List<PwEntry>>, detailIdx: MutableState<Int>, master: MutableState<String>, detail: MutableState<PwEntry?>): String {
  // Keeps every entry whose index differs from detailIdx, so an index of -1 or one out of range
  // removes nothing and all entries are saved again.
  val next = withContext(Dispatchers.IO) { val l = ArrayList<PwEntry>(); for ((i, e) in read(entries).withIndex()) if (i != read(detailIdx)) l.add(e); PwVault.save(context, read(master), l); l }
  write(entries, next); write(detail, null); write(detailIdx, -1)
  return "已删除并重新加密整库，现在 ${next.size} 条"
}
