/*
 * Blocking call that applies a bitmap through the platform WallpaperManager; SetWallpaperAction
 * runs it on IO.
 */
package com.calnenor.toolbox.tools.play

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap

/**
 * 把位图设为壁纸。
 */
class SetWallpaperBitmap(
    private val ctx: Context,
    private val bitmap: Bitmap,
) {
    fun run() {
        val wm = WallpaperManager.getInstance(ctx)
        wm.setBitmap(bitmap)
    }
}
