/*
 * Switches the launcher icon among five activity-alias presets by enabling one alias and disabling
 * the rest through PackageManager, and pins shortcuts with a user-chosen name and image. The alias
 * states held by PackageManager are the only record. enabledState reads one alias, active picks
 * the first enabled preset in list order, and apply/setActive write the states. keyFromPrefs maps
 * any unknown stored key to nj1, and ensureOneEnabled restores nj1 when nothing counts as enabled.
 * For custom shortcuts, squareFrom crops a picked image to a square, and pinCustom fits it into a
 * 320×320 icon before requesting the pin.
 */
package com.calnenor.toolbox.system

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.IconCompat
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.R
import com.calnenor.toolbox.core.Notice

/**
 * 两个能力：
 *  ① 切换桌面图标预设（5 套，靠启用不同 activity-alias）。
 *  ② 用户把任意自选图片+名称钉到桌面（走 ShortcutManager pin，无需 XML）。
 */
object Launcher {

    /**
     * Ties a preset key to its alias component name, label, icon, background and preview
     * resources, and the note that ping shows.
     */
    data class Preset(
        val key: String,
        val alias: String,
        val labelRes: Int,
        val iconRes: Int,
        val bgRes: Int,
        val prevRes: Int,
        val note: String
    )

    /**
     * List order matters: active() returns the first enabled entry and otherwise falls back to the
     * first entry, nj1.
     */
    val presets = listOf(
        Preset("nj1", "com.calnenor.toolbox.LaunchNj1", R.string.nj_name_1, R.mipmap.nj_1, R.color.nj_bg_blue,
            R.drawable.nj_prev_grid, "蓝底四方格，默认这套"),
        Preset("nj2", "com.calnenor.toolbox.LaunchNj2", R.string.nj_name_2, R.mipmap.nj_2, R.color.nj_bg_green,
            R.drawable.nj_prev_one, "绿底一块，名字最短"),
        Preset("nj3", "com.calnenor.toolbox.LaunchNj3", R.string.nj_name_3, R.mipmap.nj_3, R.color.nj_bg_orange,
            R.drawable.nj_prev_one, "橙底一块"),
        Preset("nj4", "com.calnenor.toolbox.LaunchNj4", R.string.nj_name_4, R.mipmap.nj_4, R.color.nj_bg_pink,
            R.drawable.nj_prev_music, "粉底音符"),
        Preset("nj5", "com.calnenor.toolbox.LaunchNj5", R.string.nj_name_5, R.mipmap.nj_5, R.color.nj_bg_dark,
            R.drawable.nj_prev_grid, "深底四方格")
    )

    private const val KEY = "launcher.preset"
    private const val DEFAULT = "nj1"
    const val DEFAULT_KEY = DEFAULT

    /**
     * Returns stored only when it matches a preset key, so null or an unknown key gives nj1. The
     * !! cannot fail because null matches no key.
     */
    fun keyFromPrefs(stored: String?) =
        if (presets.any { it.key == stored }) stored!! else DEFAULT

    /** 真相在 PackageManager：alias 哪个 ENABLED 就是哪个。 */
    fun enabledState(ctx: Context, p: Preset): Boolean =
        runCatching {
            ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, p.alias))
        }.getOrDefault(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT).let { st ->
            when (st) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> false
                else -> p.key == DEFAULT // 默认（从没切过）= nj1
            }
        }

    /**
     * If several aliases are enabled, for example after some disables failed in apply, the
     * earliest one in the list wins.
     */
    fun active(ctx: Context): Preset =
        presets.firstOrNull { enabledState(ctx, it) } ?: presets.first()

    /**
     * 启用目标、禁用其余。必须成对做：只禁用不启用会让桌面图标直接失踪（别名全被关的状态）。
     * 启用远比禁用稳——即使禁用某个失败，目标已经是 ENABLED，最坏只是"多了一个图标"，不会没图标。
     */
    fun apply(ctx: Context, target: Preset): Boolean {
        // Skips the work only when the target is enabled and is also the first enabled preset. If
        // an earlier preset is still enabled, it carries on so that preset gets disabled.
        if (enabledState(ctx, target) && target.key == active(ctx).key) return true
        val pm = ctx.packageManager
        val cn = ComponentName(ctx, target.alias)
        val enabled = runCatching {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
            true
        }.getOrDefault(false)
        // If enabling fails, nothing is disabled, so the current icon stays in place.
        if (!enabled) return false
        // Each disable runs in its own runCatching, so one failure doesn't stop the rest. Failures
        // are ignored and the method still returns true.
        presets.filter { it.key != target.key }.forEach { p ->
            runCatching {
                pm.setComponentEnabledSetting(ComponentName(ctx, p.alias),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
            }
        }
        return true
    }

    /** 保底：万一任何原因导致"一个都没启用"（全禁用），立刻把默认 nj1 拉起来。 */
    fun ensureOneEnabled(ctx: Context) {
        // Because nj1 in DEFAULT state counts as enabled, this continues only when no alias is
        // explicitly enabled and nj1 has been explicitly disabled.
        if (presets.any { enabledState(ctx, it) }) return
        val d = presets.firstOrNull { it.key == DEFAULT } ?: return
        runCatching {
            ctx.packageManager.setComponentEnabledSetting(ComponentName(ctx, d.alias),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        }
    }

    /** 按 key 换到那一套；不认识的 key 换回默认。 */
    fun setActive(ctx: Context, key: String): Boolean = apply(ctx, presets.first { it.key == keyFromPrefs(key) })

    /** 换完隔一会儿提醒一声：桌面刷新图标要一两秒。 */
    fun ping(p: Preset) {
        Notice.show("去桌面看看", p.note)
    }

    /** 桌面是否支持程序化添加图标。 */
    fun canPin(ctx: Context): Boolean =
        runCatching {
            val mgr = ctx.getSystemService(ShortcutManager::class.java)
            // A missing ShortcutManager service counts as unsupported, and so does any exception.
            mgr != null && mgr.isRequestPinShortcutSupported
        }.getOrDefault(false)

    /**
     * 自定义钉桌面：任意名字 + 自选图片（已规整成正方形）。
     * 返回是否已发起请求（最终是否被桌面采纳不可知）。
     */
    fun pinCustom(ctx: Context, name: String, icon: Bitmap?): Boolean {
        val label = name.trim()
        // Names that are blank after trimming are rejected before any shortcut is built.
        if (label.isBlank()) return false
        val intent = Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        // Every custom pin uses this one fixed shortcut id.
        val b = ShortcutInfoCompat.Builder(ctx, "calnenor.custom")
            .setShortLabel(label)
            .setIntent(intent)
        // With no bitmap the shortcut is built without an icon.
        if (icon != null) b.setIcon(IconCompat.createWithBitmap(rounded(icon)))
        return runCatching {
            ShortcutManagerCompat.requestPinShortcut(ctx, b.build(), null)
        }.getOrDefault(false)
    }

    /** 把用户图片规整成正方形（居中裁），供钉桌面与预览。 */
    fun squareFrom(ctx: Context, uri: Uri, side: Int = 320): Bitmap? = runCatching {
        // A null stream, or a failed decode where the !! throws, ends in null through getOrNull.
        ctx.contentResolver.openInputStream(uri)?.use { s ->
            BitmapDrawable(ctx.resources, BitmapFactory.decodeStream(s)!!)
        }?.let { drawable ->
            val src = DrawableCompat.wrap(drawable)
            val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val d = src.current
            // coerceAtLeast(1) avoids dividing by zero when the drawable reports no intrinsic
            // size.
            val dw0 = d.intrinsicWidth.coerceAtLeast(1)
            val dh0 = d.intrinsicHeight.coerceAtLeast(1)
            // Cover scaling: the larger factor fills the square, and the overflow is centred
            // off-canvas. Example: a 640×480 image with side 320 gives scale max(0.5,
            // 0.667)=0.667, so it is drawn 426×320 from x=-53 to 373.
            val scale = maxOf(side / dw0.toFloat(), side / dh0.toFloat())
            val w = (dw0 * scale).toInt()
            val h = (dh0 * scale).toInt()
            d.setBounds((side - w) / 2, (side - h) / 2, (side + w) / 2, (side + h) / 2)
            d.draw(c)
            out
        }
    }.getOrNull()

    /** 把图片等比缩放后居中放进 320×320 的方图。 */
    private fun rounded(src: Bitmap): Bitmap {
        val s = 320
        val out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Fit scaling: the smaller factor keeps the whole image inside, with transparent margins
        // left in the new bitmap. Example: 640×480 gives min(0.5, 0.667)=0.5, so it is drawn
        // 320×240 from y=40 to 280.
        val scale = minOf(s / src.width.toFloat(), s / src.height.toFloat())
        val w = src.width * scale; val h = src.height * scale
        c.save()
        c.clipRect(RectF(0f, 0f, s.toFloat(), s.toFloat()))
        c.drawBitmap(src, Rect(0, 0, src.width, src.height),
            RectF((s - w) / 2, (s - h) / 2, (s + w) / 2, (s + h) / 2), p)
        c.restore()
        return out
    }
}
