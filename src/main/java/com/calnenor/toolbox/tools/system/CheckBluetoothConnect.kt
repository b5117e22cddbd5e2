/*
 * Checks the Bluetooth connect permission without prompting and passes the result to
 * setBluetoothGranted.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.runtime.MutableState

/** 是不是已有「蓝牙·连接」权限（只看不弹）。Android 12 以下没这个权限，算作已可用。 */
internal fun checkBluetoothConnect(ctx: android.content.Context, granted: MutableState<Boolean>) {
    // Below API 31 (S) the result is always true; from S on, a thrown check counts as not granted.
    val ok = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        runCatching {
            androidx.core.content.ContextCompat.checkSelfPermission(
                ctx, android.Manifest.permission.BLUETOOTH_CONNECT
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
    } else true
    setBluetoothGranted(granted, ok)
}
