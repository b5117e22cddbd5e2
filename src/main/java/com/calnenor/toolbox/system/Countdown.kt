/*
 * Keeps one countdown that the system alarm ends, mirroring its end time in Compose state and in
 * the "countdown" preferences. start computes the wall-clock end time and asks
 * SystemTools2.setAlarm to schedule it under request code CODE. save then writes the end time and
 * the returned exact flag to memory and to preferences. cancel cancels the intent built from the
 * same code and saves 0. load reads both values back on an IO thread, so a reopened page sees a
 * countdown that kept running. When the alarm fires, AlarmReceiver posts a notification built from
 * the title, text and code extras of its intent.
 */
package com.calnenor.toolbox.system

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import com.calnenor.toolbox.tools.system.SystemTools2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 秒表页的倒计时：到点由系统闹钟叫醒 [AlarmReceiver] 发通知，所以关掉页面、熄屏、把应用划掉都照样响。
 * 到点时刻存在偏好里，页面打开时用 [load] 读回来。
 */
object Countdown {
    /**
     * Preferences file read by load and written by save, holding the keys "end" and "exact".
     */
    private const val PREFS = "countdown"
    /**
     * start schedules under this request code and cancel builds its intent with it, so cancel
     * reaches the alarm that start set.
     */
    private const val CODE = 7301

    /** 到点的墙上时间（毫秒）；0 表示没在计。 */
    var endWall by mutableLongStateOf(0L)
        private set

    /** 1：排的是精确闹钟；0：没有精确闹钟权限，排的是半分钟的窗口闹钟。 */
    var exact by mutableIntStateOf(0)
        private set

    /**
     * Compares against the clock, so an end time that has passed reads as not running even before
     * cancel resets it, and an end of 0 is never running.
     */
    fun running(): Boolean = endWall > System.currentTimeMillis()

    suspend fun load(ctx: Context) {
        // Preferences are read on Dispatchers.IO, and the state fields are assigned only after
        // withContext returns.
        val (end, ex) = withContext(Dispatchers.IO) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).let { it.getLong("end", 0L) to it.getInt("exact", 0) }
        }
        endWall = end
        exact = ex
    }

    fun start(ctx: Context, seconds: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Example: seconds = 90 with the clock at 1,000,000 ms gives at = 1,090,000 ms.
        val at = System.currentTimeMillis() + seconds * 1000
        // The Boolean that setAlarm returns is what gets stored as exact = 1 or 0.
        val ok = SystemTools2.setAlarm(ctx, am, CODE, at, "倒计时到了", "${SystemTools2.fmtLong(seconds)} 已经走完")
        save(ctx, at, if (ok) 1 else 0)
    }

    fun cancel(ctx: Context) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(SystemTools2.alarmIntent(ctx, CODE))
        // An end of 0 makes running() false and tells load that nothing is counting.
        save(ctx, 0L, 0)
    }

    private fun save(ctx: Context, end: Long, exact: Int) {
        endWall = end
        this.exact = exact
        // apply writes asynchronously; the fields above are already updated, so the UI does not
        // wait for the disk.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("end", end).putInt("exact", exact).apply()
    }
}

/** 倒计时和提醒到点时由系统闹钟叫起，发一条带声音的通知。没有通知权限时系统会把它丢掉。 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on the first delivery only; later deliveries find it and skip
        // creation.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "提醒与倒计时", NotificationManager.IMPORTANCE_HIGH))
        }
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
            .setContentText(intent.getStringExtra(EXTRA_TEXT))
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .build()
        // The notification id comes from the code extra, or 0 if it is missing, so a repeat of the
        // same code replaces the earlier notification. runCatching swallows any exception from
        // notify, so the receiver does not crash.
        runCatching { nm.notify(intent.getIntExtra(EXTRA_CODE, 0), n) }
    }

    companion object {
        const val CHANNEL = "alarm"
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_CODE = "code"
    }
}
