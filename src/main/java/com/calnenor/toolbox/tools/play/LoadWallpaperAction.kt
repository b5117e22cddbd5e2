/*
 * Picks a random image and its name on the IO dispatcher, then fills the bitmap and name states,
 * or writes the failure reason into the message state.
 */
package com.calnenor.toolbox.tools.play

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程取当前壁纸位图和名称，写入表单状态；失败时把原因写到 msg。
 */
class LoadWallpaperAction(
    private val ctx: Context,
    private val bmp: MutableState<Bitmap?>,
    private val name: MutableState<String>,
    private val msg: MutableState<String>,
) {
    suspend fun run() {
        runCatching {
            // pickRandomImage yields a pair that is destructured into bitmap and name.
            withContext(Dispatchers.IO) { FunTools2.pickRandomImage(ctx) }
        }.onSuccess { (bm, nm) ->
            FunTools2.setBmp(bmp, bm)
            FunTools2.setName(name, nm)
            // Clearing msg removes any earlier error once a load succeeds.
            FunTools2.setMsg(msg, "")
        }.onFailure { e ->
            FunTools2.setMsg(msg, "取不到：" + (e.message ?: e.javaClass.simpleName))
        }
    }
}
