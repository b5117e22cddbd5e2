/*
 * Checks a runtime permission on the IO dispatcher and stores the result in the granted state.
 * Only when that stored value is true does it count images on IO and write the count into the
 * total state.
 */
package com.calnenor.toolbox.tools.play

import android.content.Context
import android.content.pm.PackageManager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** IO 线程检查权限并统计图片数量。 */
internal class WallpaperPermissionLoader(
    private val ctx: Context,
    private val perm: String,
    private val granted: MutableState<Boolean>,
    private val total: MutableIntState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val ok = withContext(Dispatchers.IO) {
            ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
        }
        FunTools2.setGranted(granted, ok)
        // When permission is denied, it returns without touching the total, so that state keeps
        // whatever value it held before.
        if (!FunTools2.grantedValue(granted)) return
        val n = withContext(Dispatchers.IO) { FunTools2.countImages(ctx) }
        // The write happens after withContext returns, back on the caller's context rather than on
        // the IO dispatcher.
        FunTools2.setTotal(total, n)
    }
}
