/*
 * Puts a non-focusable, non-touchable TextView on screen as a system overlay window and keeps its
 * text in step with MusicPlayer by re-posting a runnable on the main looper every 300 ms. show
 * adds the window and starts the tick, hide cancels the tick before removing the window, and
 * toggle flips between the two and stores the outcome. The view field is the single source of
 * truth: the tick ends once it is null, and show never adds a second window while one exists.
 */
package com.calnenor.toolbox.media

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 桌面歌词：一条悬浮在别的应用上面的歌词条（系统「显示在其他应用上层」权限）。
 * 开着的时候每 300ms 取一次 [MusicPlayer.lyricLine]，停播时跟着收。
 */
object DesktopLyrics {

    /** 悬浮条现在是否挂在屏幕上。 */
    var visible by mutableStateOf(false)
        private set

    /** 有没有悬浮窗权限；回到前台时用 [refreshPermission] 重新读。 */
    var hasPermission by mutableStateOf(false)
        private set

    private var view: TextView? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself only while view is set, so a run still queued after hide clears view ends
     * the loop instead of continuing. A blank lyric line falls back to the current track's title,
     * or to empty text when nothing is playing.
     */
    private val tick = object : Runnable {
        override fun run() {
            val v = view ?: return
            v.text = MusicPlayer.lyricLine().ifBlank { MusicPlayer.current?.title.orEmpty() }
            main.postDelayed(this, 300)
        }
    }

    fun refreshPermission(ctx: Context) {
        hasPermission = Settings.canDrawOverlays(ctx)
    }

    /** 去系统设置页给本应用开悬浮窗权限。 */
    fun goSettings(ctx: Context) {
        val i = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { ctx.startActivity(i) }
    }

    /** 开着就收，收着就开；开关记进偏好（[MusicPlayer.pinnedPanel]）。 */
    fun toggle(ctx: Context) {
        if (visible) hide() else show(ctx.applicationContext)
        // Runs after show or hide so the stored value is the real result; if show bailed out for
        // lack of permission or a failed addView, visible is still false and false is stored.
        MusicPlayer.setPinnedPanel(ctx, visible)
    }

    private fun show(app: Context) {
        refreshPermission(app)
        // Permission is read again on every show because it can be revoked in system settings at
        // any time; an existing view means the overlay is already up.
        if (!hasPermission || view != null) return
        val tv = TextView(app).apply {
            setTextColor(Color.WHITE)
            setShadowLayer(6f, 0f, 0f, Color.BLACK)
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(24, 12, 24, 12)
        }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP; y = 160 }
        // addView can throw, for example when the permission was withdrawn after the check; on
        // failure nothing is stored, visible stays false and no tick starts.
        val ok = runCatching { app.getSystemService(WindowManager::class.java)!!.addView(tv, lp) }.isSuccess
        if (!ok) return
        view = tv
        visible = true
        main.post(tick)
    }

    /** 收起悬浮条（没开着就什么也不做）。 */
    fun hide() {
        val v = view ?: return
        // Callbacks are removed first so the tick cannot write to a view that has already left the
        // window manager.
        main.removeCallbacks(tick)
        runCatching { v.context.getSystemService(WindowManager::class.java)?.removeView(v) }
        view = null
        visible = false
    }
}
