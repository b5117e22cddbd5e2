/*
 * Holds process-wide state: a Prefs store, a shared media job queue, a main-thread coroutine scope
 * and a screen-capture flag; prefs must be set by init before any read of it.
 */
package com.calnenor.toolbox

import android.app.Application
import com.calnenor.toolbox.core.Prefs
import com.calnenor.toolbox.media.MediaJobQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 全局单例只放真正跨页面的东西：设置存储、媒体队列、协程作用域、防截屏开关。
 */
object App {

    lateinit var prefs: Prefs
        private set

    /** 媒体任务队列，页面之间共用。 */
    val jobs = MediaJobQueue()

    /** App 级作用域，跟随进程（不跟页面走）。 */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 防截屏开关。 */
    var flagSecure: Boolean = false

    fun init(app: Application) {
        // A repeat call keeps the first Prefs instead of replacing it.
        if (!::prefs.isInitialized) prefs = Prefs(app)
    }
}
