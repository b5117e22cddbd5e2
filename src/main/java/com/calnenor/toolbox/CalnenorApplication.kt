/*
 * Runs process startup. It initialises App first, then installs crash logging, a Coil loader
 * without hardware bitmaps, a launcher-entry check and a startup guard, and finally cleans temp
 * files and refreshes widgets on a daemon thread. Most steps are wrapped in runCatching, so one
 * failing step does not stop the others. The guard clears boot.ok at launch and writes "1" back
 * after four seconds, so a launch that dies early leaves it empty for the next start to notice.
 */
package com.calnenor.toolbox

import android.app.Application
import android.os.Handler
import android.os.Looper
import coil.Coil
import coil.ImageLoader
import com.calnenor.toolbox.core.CrashLog
import com.calnenor.toolbox.core.GlassQuality
import com.calnenor.toolbox.core.Notice
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.system.Launcher
import com.calnenor.toolbox.system.CalnenorWidget
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

class CalnenorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // App.init is not wrapped and comes before the other steps because watchStartup reads
        // App.prefs.
        App.init(this)

        // 崩溃日志最先装，这样后面任何步骤炸了都有落盘
        runCatching { CrashLog.install(this) }

        // 全局关掉硬件位图
        runCatching {
            Coil.setImageLoader(
                ImageLoader.Builder(this)
                    .allowHardware(false)
                    .build(),
            )
        }

        // 确保至少有一个启动器入口是启用的
        runCatching { Launcher.ensureOneEnabled(this) }

        // 启动期安全网：上一次启动没撑过几秒，就把玻璃降一档并告诉用户
        watchStartup()

        // 清理临时文件、刷新小组件放后台线程做
        val app: Application = this
        thread(name = "calnenor-temp-clean", isDaemon = true) {
            runCatching { Exporter.cleanTemp(app) }
            runCatching { CalnenorWidget.refreshAll(app) }
        }
    }

    /**
     * 启动守卫。启动时把「boot.ok」清空，撑过 4 秒再写回 "1"；
     * 下次启动发现没写回，就把玻璃降一档并提示。
     */
    private fun watchStartup() {
        App.scope.launch {
            // A stored value other than "1", or a read that throws, counts as an early crash; a first
            // start has nothing stored and reads "1".
            val crashedEarly = runCatching { App.prefs.readString("boot.ok", "1") }.getOrDefault("") != "1"
            if (crashedEarly) {
                val cur = runCatching { App.prefs.snapshot().glass }.getOrDefault(GlassQuality.BLUR)
                // REFRACT steps down to BLUR, and any other level goes to FLAT; when the level is
                // already FLAT, cur equals safer, so nothing is saved or shown.
                val safer = if (cur == GlassQuality.REFRACT) GlassQuality.BLUR else GlassQuality.FLAT
                if (cur != safer) {
                    runCatching { App.prefs.setGlass(safer) }
                    Notice.show(
                        "这次先把底部玻璃降了一档",
                        "上次启动没撑过几秒。这类问题多半出在个别机型的图形驱动上，稳了之后再回「设置 → 外观」把液态玻璃打开就行。",
                    )
                }
            }
            // It is cleared before the timer is posted, so a crash within the next four seconds
            // leaves it not equal to "1".
            runCatching { App.prefs.putString("boot.ok", "") }
            Handler(Looper.getMainLooper()).postDelayed({
                App.scope.launch { runCatching { App.prefs.putString("boot.ok", "1") } }
            }, 4000L)
        }
    }
}
