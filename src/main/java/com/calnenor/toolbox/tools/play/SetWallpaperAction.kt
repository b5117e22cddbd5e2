/*
 * Applies a given bitmap as wallpaper on the IO dispatcher, showing a progress message first and
 * then a success or failure message.
 */
package com.calnenor.toolbox.tools.play

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把传入位图设为桌面壁纸（不阻塞 UI），写结果到 msg。
 */
class SetWallpaperAction(
    private val msg: MutableState<String>,
    private val bitmap: Bitmap,
    private val ctx: Context,
) {
    suspend fun run() {
        FunTools2.setMsg(msg, "写入壁纸…")
        // The success text is only reached if SetWallpaperBitmap returns without throwing; any
        // exception becomes the failure text.
        val s = runCatching {
            withContext(Dispatchers.IO) { SetWallpaperBitmap(ctx, bitmap).run() }
            "已设为桌面壁纸（${bitmap.width}×${bitmap.height}）。锁屏那张要在系统「壁纸」里另设一次。"
        }.getOrElse { e ->
            "设置失败：" + (e.message ?: e.javaClass.simpleName) + "（部分 ROM 不允许第三方直接换壁纸）"
        }
        FunTools2.setMsg(msg, s)
    }
}
