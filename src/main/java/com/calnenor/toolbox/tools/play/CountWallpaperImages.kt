/*
 * Synchronous image count through FunTools2; AskWallpaperImageCount calls it on the IO dispatcher.
 */
package com.calnenor.toolbox.tools.play

import android.content.Context

/**
 * 统计图片数量。
 */
class CountWallpaperImages(private val ctx: Context) {
    fun run(): Int = FunTools2.countImages(ctx)
}
