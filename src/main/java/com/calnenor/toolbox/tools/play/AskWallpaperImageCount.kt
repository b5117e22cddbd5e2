/*
 * Counts images on the IO dispatcher and publishes the count to a Compose int state.
 */
package com.calnenor.toolbox.tools.play

import android.content.Context
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程统计图片数，写到 total。
 */
class AskWallpaperImageCount(
    private val ctx: Context,
    private val total: MutableIntState,
) {
    suspend fun run() {
        val n = withContext(Dispatchers.IO) { CountWallpaperImages(ctx).run() }
        // This write runs back on the caller's dispatcher, after withContext returns.
        FunTools2.setTotal(total, n)
    }
}
