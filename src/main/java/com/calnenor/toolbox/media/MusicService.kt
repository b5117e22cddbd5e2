package com.calnenor.toolbox.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.calnenor.toolbox.R

/**
 * 前台播放服务：放歌期间挂一条常驻通知（歌名、歌手，上一首/播放暂停/下一首/关闭），
 * 让系统别把后台放歌的进程收走。播放本身在 [MusicPlayer]，这里只管通知和按钮。
 */
class MusicService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PREV -> MusicPlayer.prev(this)
            ACTION_TOGGLE -> MusicPlayer.toggle(this)
            ACTION_NEXT -> MusicPlayer.next(this)
            // 关闭 = 停播；stop 里会再叫 stop(ctx) 把服务收掉
            ACTION_CLOSE -> { MusicPlayer.stop(this); return START_NOT_STICKY }
        }
        ServiceCompat.startForeground(this, ID, build(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        return START_NOT_STICKY
    }

    companion object {
        private const val ID = 7101
        private const val CHANNEL = "music"
        private const val ACTION_PREV = "com.calnenor.toolbox.music.PREV"
        private const val ACTION_TOGGLE = "com.calnenor.toolbox.music.TOGGLE"
        private const val ACTION_NEXT = "com.calnenor.toolbox.music.NEXT"
        private const val ACTION_CLOSE = "com.calnenor.toolbox.music.CLOSE"

        /** 开始放歌时拉起前台服务（已在跑就只换通知）。 */
        fun begin(ctx: Context) {
            // 后台拉不起前台服务（系统限制）时不影响放歌本身
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, MusicService::class.java)) }
        }

        /** 停播：收掉服务和通知。 */
        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, MusicService::class.java)) }
        }

        /** 播放状态变了：重画通知（没在放就不画）。 */
        fun refresh(ctx: Context) {
            if (!MusicPlayer.hasSession()) return
            runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(ID, build(ctx)) }
        }

        private fun action(ctx: Context, act: String, code: Int) = PendingIntent.getService(
            ctx, code, Intent(ctx, MusicService::class.java).setAction(act),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        private fun build(ctx: Context): android.app.Notification {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "音乐播放", NotificationManager.IMPORTANCE_LOW))
            }
            val t = MusicPlayer.current
            val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
                PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            val playing = MusicPlayer.isPlaying()
            return NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_music)
                .setContentTitle(t?.title ?: "音乐")
                .setContentText(t?.artist.orEmpty())
                .setContentIntent(open)
                .setOngoing(playing)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_skip_prev, "上一首", action(ctx, ACTION_PREV, 1))
                .addAction(if (playing) R.drawable.ic_pause else R.drawable.ic_play,
                    if (playing) "暂停" else "播放", action(ctx, ACTION_TOGGLE, 2))
                .addAction(R.drawable.ic_skip_next, "下一首", action(ctx, ACTION_NEXT, 3))
                .addAction(R.drawable.ic_close, "关闭", action(ctx, ACTION_CLOSE, 4))
                .build()
        }
    }
}
