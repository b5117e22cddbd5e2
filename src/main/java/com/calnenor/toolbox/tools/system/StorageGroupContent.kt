/*
 * Composable storage section that passes up to five directories through stat under fixed labels,
 * then adds a row showing the bytes of downloaded install packages in the cache, whose click hands
 * cleanup to ApkInstaller.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.os.Environment
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.update.ApkInstaller

@Composable
fun ColumnScope.StorageGroupContent(context: Context) {
    SystemTools.r("应用私有目录", stat(context.filesDir))
    SystemTools.r("缓存目录", stat(context.cacheDir))
    SystemTools.r("系统分区", stat(Environment.getRootDirectory()))
    // runCatching means a failure reading shared external storage drops only this row, not the
    // section.
    runCatching { SystemTools.r("外部存储", stat(Environment.getExternalStorageDirectory())) }
    // firstOrNull with ?.let skips the row when the array is empty or its first entry is null.
    context.getExternalFilesDirs(null).firstOrNull()?.let { SystemTools.r("应用外部文件", stat(it)) }
    val apkBytes = SystemTools.apkCacheBytes(context)
    SettingRow(
        label = "缓存里已下载的安装包",
        sub = "装完可以直接清掉",
        value = TimeFormat.bytes(apkBytes),
        danger = false,
        onClick = { ApkInstaller.clean(context) },
    )
}
