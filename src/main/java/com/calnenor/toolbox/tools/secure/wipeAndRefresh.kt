/*
 * Wipes a vault file, then reloads the vault listing and clears the selection, returning a message
 * with the reclaimed size.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.tools.secure.SecureTools2.Store

import java.io.File

internal suspend fun wipeAndRefresh(
    context: Context,
    file: File,
    items: MutableState<List<File>>,
    sel: MutableState<File?>,
): String {
    val bytes = wipeInBackground(file)
    items.value = Store.list(context, "vault", ".njlock")
    // Cleared because the selected file has just been deleted.
    sel.value = null
    return "已覆写随机 + 清零再删除，回收 ${TimeFormat.bytes(bytes)}"
}
