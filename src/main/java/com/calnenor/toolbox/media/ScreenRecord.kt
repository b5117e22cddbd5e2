/*
 * Keeps Compose-observable screen recording state for the UI and turns start and stop calls into
 * intents for ScreenRecordService. The caller launches consentIntent first, then passes its
 * returned code and data to start. The service reports back through state, finished and failed,
 * which are the only code that changes running.
 */
package com.calnenor.toolbox.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 录屏门面：暴露给 UI 的可观察状态 + 发起 start / stop。真正的录制
 * 在前台服务里。
 *
 * 申请流程：Activity 拿 [consentIntent] 弹系统授权，回传拿到 (code,data)
 * 传给 [start]。状态推进通过 [state]/[finished]/[failed]（由服务调用）。
 */
object ScreenRecord {
    var running by mutableStateOf(false); private set
    var elapsedSec by mutableIntStateOf(0); private set
    var sizeLabel by mutableStateOf(""); private set
    var error by mutableStateOf<String?>(null); private set
    /** 上次录完导出的文件 */
    var lastExport by mutableStateOf<Uri?>(null); private set

    /** 系统录屏授权意图 */
    fun consentIntent(activity: Activity): Intent {
        // The !! throws if the system gives no MediaProjectionManager.
        val mpm = activity.getSystemService(MediaProjectionManager::class.java)!!
        return mpm.createScreenCaptureIntent()
    }

    /** 授权通过后启服务开录。[resultCode]/[data] 来自 consentIntent 的回传。 */
    fun start(
        context: Context,
        resultCode: Int,
        data: Intent,
        maxEdge: Int,
        fps: Int,
        bitrateMbps: Int,
    ) {
        // Resetting before launch keeps a previous run's error or export from showing during the
        // new one.
        error = null
        lastExport = null
        elapsedSec = 0
        val svc = Intent(context, ScreenRecordService::class.java)
            .setAction("com.calnenor.toolbox.record.START")
            .putExtra("code", resultCode)
            .putExtra("data", data)
            .putExtra("edge", maxEdge)
            .putExtra("fps", fps)
            .putExtra("bitrate", bitrateMbps)
        try {
            context.startForegroundService(svc)
        } catch (t: Throwable) {
            // take(60) caps the message at 60 characters; a null message appends the text "null".
            error = "起不了录屏服务：" + t.message?.take(60)
        }
    }

    fun stop(context: Context) {
        val svc = Intent(context, ScreenRecordService::class.java)
            .setAction("com.calnenor.toolbox.record.STOP")
        try {
            // STOP goes through startForegroundService as well, as a second command to the same
            // service.
            context.startForegroundService(svc)
        } catch (_: Throwable) {
            // 忽略：停止请求发不出去时不报错
        }
    }

    // ── 服务回写状态 ──

    internal fun state(isRunning: Boolean, seconds: Int, size: String) {
        running = isRunning
        elapsedSec = seconds
        // A blank size keeps the previous label instead of clearing it.
        if (size.isNotBlank()) sizeLabel = size
    }

    internal fun finished(uri: Uri) {
        running = false
        lastExport = uri
    }

    internal fun failed(msg: String) {
        running = false
        error = msg
    }
}
