package com.calnenor.toolbox.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calnenor.toolbox.update.ApkInstaller
import com.calnenor.toolbox.update.DownloadState
import com.calnenor.toolbox.update.InstallLaunch
import com.calnenor.toolbox.update.UpdateApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun downloadStateOf(dl: State<DownloadState>): DownloadState = dl.value

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun needsPermission(needPermission: MutableState<Boolean>): Boolean = needPermission.value

private fun setNeedPermission(needPermission: MutableState<Boolean>, value: Boolean) { needPermission.value = value }

private fun errorText(error: MutableState<String>): String = error.value

private fun setError(error: MutableState<String>, value: String) { error.value = value }

/** Downloads the release's APK; a failure is reported through the error state. */
private fun startDownload(
    release: UpdateApi.Release,
    scope: CoroutineScope,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    context: Context,
) {
    val url = release.downloadUrl
    // Without an attached package there is nothing to fetch; busy is left untouched.
    if (url == null) {
        setError(error, "这条版本没有安装包附件")
        return
    }
    // Clears any previous message before a new attempt, so an old failure isn't shown while this
    // download runs.
    setError(error, "")
    setBusy(busy, true)
    // busy is cleared after runCatching whether the download succeeds or fails, so the flag never
    // stays stuck true after a thrown error.
    scope.launch {
        runCatching { ApkInstaller.download(context, url, release.version) }
            .onFailure { setError(error, it.message ?: "下载失败") }
        setBusy(busy, false)
    }
}

/** Launch the system installer for a downloaded APK and react to the launch result. */
private fun handleInstallResult(
    context: Context,
    dl: DownloadState,
    onInstalled: () -> Unit,
    needPermission: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The cast throws ClassCastException unless the caller has already checked that the state is
    // Ready; no other DownloadState is handled here.
    val file = (dl as DownloadState.Ready).file
    when (ApkInstaller.launchInstall(context, file)) {
        InstallLaunch.Launched -> onInstalled()
        // Only sets the flag; the caller has to ask for the install permission and retry.
        InstallLaunch.NeedPermission -> setNeedPermission(needPermission, true)
        InstallLaunch.Failed -> setError(error, "系统没接住这个安装包，再试一次")
    }
}
