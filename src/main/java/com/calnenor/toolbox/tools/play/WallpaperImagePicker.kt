/*
 * Runs FunTools2.pickRandomImage for this context as a suspend call that yields a bitmap paired
 * with a string, or null.
 */
package com.calnenor.toolbox.tools.play

import android.content.Context
import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

/** 随机抽取一张本机图片。 */
internal class WallpaperImagePicker(private val ctx: Context) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<Bitmap, String>? =
        FunTools2.pickRandomImage(ctx)
}
