package com.calnenor.toolbox.tools.play

import android.app.WallpaperManager
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.ImageOps
import kotlin.io.use
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object FunTools2 {

    /** 读到一条相册记录的 (uri, 显示名)。 */
    private class Picked(val uri: Uri, val name: String)

    private fun grantedValue(granted: MutableState<Boolean>) = granted.value
    fun setGranted(granted: MutableState<Boolean>, value: Boolean) { granted.value = value }
    private fun totalValue(total: MutableIntState) = total.intValue
    fun setTotal(total: MutableIntState, value: Int) { total.intValue = value }
    private fun bmpValue(bmp: MutableState<Bitmap?>) = bmp.value
    fun setBmp(bmp: MutableState<Bitmap?>, value: Bitmap?) { bmp.value = value }
    private fun nameValue(name: MutableState<String>) = name.value
    fun setName(name: MutableState<String>, value: String) { name.value = value }
    private fun msgValue(msg: MutableState<String>): String = msg.value
    fun setMsg(msg: MutableState<String>, value: String) { msg.value = value }

    private fun onPermissionResult(scope: CoroutineScope, granted: MutableState<Boolean>, msg: MutableState<String>, ctx: Context, total: MutableIntState, ok: Boolean) {
        setGranted(granted, ok)
        setMsg(msg, if (ok) "已授权，点「换一张」取图。" else "拒绝授权就读不到相册；系统设置 → 应用 → 权限里也能打开。")
        // The image count is fetched only after permission is granted.
        if (ok) scope.launch { askWallpaperTotal(ctx, total = total) }
    }

    private fun onRandomPick(scope: CoroutineScope, msg: MutableState<String>, ctx: Context, bmp: MutableState<Bitmap?>, name: MutableState<String>) {
        setMsg(msg, "取图中…")
        scope.launch { loadWallpaperPreview(ctx, bmp = bmp, name = name, msg = msg) }
    }

    private fun onPreviewApply(scope: CoroutineScope, bmp: MutableState<Bitmap?>, msg: MutableState<String>, ctx: Context) {
        // Applying does nothing while no preview bitmap is loaded.
        bmpValue(bmp)?.let { b -> scope.launch { applyWallpaper(msg = msg, b = b, ctx = ctx) } }
    }

    // ===================== 相册逻辑 =====================

    // 查询失败或拿不到游标时按 0 张计。
    fun countImages(ctx: Context): Int = runCatching {
        @Suppress("DEPRECATION")
        ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), null, null, null).use { it?.count ?: 0 }
    }.getOrDefault(0)

    /** 随机取一条图片的 (uri, 显示名)；按总数随机挑一行。 */
    private fun pickImage(ctx: Context): Picked {
        val c = runCatching {
            @Suppress("DEPRECATION")
            ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
        }.getOrNull() ?: throw IllegalStateException("系统拒绝查询相册")
        c.use { cursor ->
            val total = cursor.count
            // An empty album fails here, because Random.nextInt(0) would throw.
            if (total <= 0) throw IllegalStateException("相册里没有图片")
            val pos = Random.nextInt(total)
            if (!cursor.moveToPosition(pos)) throw IllegalStateException("取不到第 $pos 行")
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            // DISPLAY_NAME may be missing or null, so getColumnIndex is used with a fallback name
            // instead of the throwing variant.
            val nameCol = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idCol))
            val display = if (nameCol >= 0 && !cursor.isNull(nameCol)) cursor.getString(nameCol) else "相册图片"
            return Picked(uri, display)
        }
    }

    /** 随机取一张相册图并裁剪到屏幕壁纸比例，返回 (壁纸位图, 文件名)。连续重试最多 5 条。 */
    fun pickRandomImage(ctx: Context): Pair<Bitmap, String> {
        val wm = WallpaperManager.getInstance(ctx)
        val dm = ctx.resources.displayMetrics
        // The size is floored at 720x1280, so a small or unreported desired size still gives a
        // usable wallpaper.
        val targetW = maxOf(wm.desiredMinimumWidth, dm.widthPixels).coerceAtLeast(720)
        val targetH = maxOf(wm.desiredMinimumHeight, dm.heightPixels).coerceAtLeast(1280)
        var lastErr: Throwable? = null
        // Each try picks a new random row, so the same undecodable image can come up again. Errors
        // from pickImage, such as an empty album, are not caught and end the loop at once.
        repeat(5) {
            val p = pickImage(ctx)
            // The decode limit is twice the larger target edge, which leaves room for cropping
            // before scaling down. Example: 1080x2400 gives a maxEdge of 4800.
            val src = decodeLimited(ctx, p.uri, maxOf(targetW, targetH) * 2)
            if (src != null) {
                val cropped = ImageOps.cropAspect(src, targetW, targetH)
                // Scaling is skipped only when the crop already matches the target exactly.
                val wall = if (cropped.width == targetW && cropped.height == targetH) cropped
                else Bitmap.createScaledBitmap(cropped, targetW, targetH, true)
                return wall to p.name
            }
            // Only the last failed name is kept for the final error.
            lastErr = RuntimeException("${p.name} 解不开")
        }
        throw lastErr ?: RuntimeException("连续 5 张都解不开")
    }

    /** 内部：先 inJustDecodeBounds 量尺寸，再按上限算 sample 解码，防大图 OOM。 */
    private fun decodeLimited(ctx: Context, uri: Uri, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
        // A failed open or bounds pass leaves outWidth and outHeight at 0 or -1, so any failure is
        // reported as null rather than thrown.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        val larger = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles sample until the longer edge is at most maxEdge, so inSampleSize stays a power
        // of two. Example: a 4000 px edge with maxEdge 2560 gives 4000/1 > 2560, then 4000/2 =
        // 2000, so sample = 2.
        while (larger / sample > maxEdge) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return runCatching { ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } }.getOrNull()
    }
}
