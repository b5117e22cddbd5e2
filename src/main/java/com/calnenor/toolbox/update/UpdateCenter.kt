/*
 * Runs update checks one at a time under a mutex. Each check compares the installed version name
 * with UpdateApi's newest usable release and publishes the result as one shared StateFlow.
 * Failures of automatic checks fall back to Idle.
 */
package com.calnenor.toolbox.update

import android.content.Context
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 更新状态的唯一来源，所有页面共用同一份 StateFlow。
 * 自动检查失败时不打扰用户，状态回到 Idle。
 */
object UpdateCenter {

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private val mutex = Mutex()

    /**
     * Returns "0" when the package lookup throws or versionName is null.
     */
    fun localVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
    }.getOrDefault("0")

    /** manual 或 force 时让 UpdateApi 强制刷新；只有 manual 时失败才会显示出来。 */
    suspend fun check(context: Context, manual: Boolean = false, force: Boolean = false): UpdateState = mutex.withLock {
        // Checking is shown only from Idle, so a re-check keeps the previous result visible until
        // the new one replaces it.
        if (_state.value == UpdateState.Idle) _state.value = UpdateState.Checking
        val local = localVersion(context)
        val result = try {
            val (latest, all) = UpdateApi.latestUsable(local, force = force || manual)
            if (latest == null) UpdateState.UpToDate(local, at = System.currentTimeMillis(), all = all)
            else UpdateState.Available(local, latest, all)
        } catch (e: Exception) {
            // SocketTimeoutException is an IOException, so it must be matched first or a timeout
            // would get the generic network message.
            val reason = when (e) {
                is SocketTimeoutException -> "检查更新超时了，稍后再试"
                is IOException -> "连不上更新服务器：${e.message ?: "网络不通"}"
                else -> e.message ?: "更新信息读不懂"
            }
            UpdateState.Failed(reason, "检查下网络再点一次；更新页里也能直接看版本列表")
        }
        // For example, a background timeout leaves the state at Idle, while a manual one shows
        // Failed.
        _state.value = if (!manual && result is UpdateState.Failed) UpdateState.Idle else result
        _state.value
    }
}
