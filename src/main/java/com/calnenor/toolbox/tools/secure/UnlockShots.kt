/*
 * Loads shots on the IO dispatcher, writes the list and failure count into state, and returns a
 * status message.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 解锁口令下全部私密截图（后台解密）。 */
internal suspend fun unlockShots(
    context: Context,
    pass: MutableState<String>,
    shots: MutableState<List<SecureTools2.PrivateShot>>,
    failed: MutableState<Int>,
): String {
    val (list, bad) = withContext(Dispatchers.IO) { loadShotsForUnlock(context, pass) }
    SecureToolsComposable.setShots(shots, list)
    SecureToolsComposable.setFailed(failed, bad)
    // With bad at zero the suffix is empty; e.g. 5 loaded and 2 bad appends the note about 2.
    return "解锁成功 ${list.size} 张" + if (bad > 0) "，另有 $bad 个文件口令不对解不开" else ""
}
