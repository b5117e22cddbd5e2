/*
 * Wipes one shot's file off the main thread, clears the viewer and its bitmap, then reloads the
 * list and failure count for the current pass and reports the freed bytes.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.TimeFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 对单张截图执行「覆写随机字节 + 清零 + 删除」，并刷新全局列表（后台）。 */
internal suspend fun wipeAndReload(
    shot: SecureTools2.PrivateShot,
    viewing: MutableState<SecureTools2.PrivateShot?>,
    full: MutableState<Bitmap?>,
    context: Context,
    pass: MutableState<String>,
    shots: MutableState<List<SecureTools2.PrivateShot>>,
    failed: MutableState<Int>,
): String {
    val freed = withContext(Dispatchers.IO) { wipeShot(shot) }
    // The viewed shot and its bitmap belong to the wiped file, so both are reset.
    SecureToolsComposable.setViewing(viewing, null)
    SecureToolsComposable.setFull(full, null)
    val (list, bad) = withContext(Dispatchers.IO) { loadShotsForPass(context, pass) }
    SecureToolsComposable.setShots(shots, list)
    SecureToolsComposable.setFailed(failed, bad)
    // freed is wipeShot's byte count, rendered by TimeFormat.bytes.
    return "已覆写随机 + 清零再删除，回收 ${TimeFormat.bytes(freed)}"
}
