package com.calnenor.toolbox.core

import android.app.Application
import android.content.Context
import java.io.File

/** 未捕获异常落盘：下次打开在「我的」里能看到上次是怎么退出的。 */
object CrashLog {
    private const val FILE = "last_crash.txt"

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    /** 接在原有处理器前面：先写文件，再交给系统照常结束进程。 */
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                file(app).writeText("${java.util.Date()} · ${thread.name}\n${e.stackTraceToString()}")
            }
            previous?.uncaughtException(thread, e)
        }
    }

    /** 上次异常退出的记录；没有就是 null。 */
    fun read(ctx: Context): String? = file(ctx).takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }

    fun clear(ctx: Context) {
        file(ctx).delete()
    }
}
