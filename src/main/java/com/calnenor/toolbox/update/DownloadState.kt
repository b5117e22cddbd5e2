/*
 * Models the update download and the installer launch as plain values: the download as a sealed
 * state, and the launch as a three-way result.
 */
package com.calnenor.toolbox.update

import java.io.File

/** 安装包下载的状态：没开始 / 下载中 / 已下好 / 失败（reason 是原因，suggestion 是下一步建议） */
sealed interface DownloadState {
    data object Idle : DownloadState
    /** total ≤ 0 表示服务器没给长度 */
    data class Running(val received: Long, val total: Long) : DownloadState
    data class Ready(val file: File, val bytes: Long) : DownloadState
    data class Failed(val reason: String, val suggestion: String) : DownloadState
}

/** 拉起系统安装器的结果 */
enum class InstallLaunch { Launched, NeedPermission, Failed }
