/*
 * Shows facts about the local Bluetooth adapter as info rows: whether it exists, whether it is on,
 * BLE support, and its own name and address. A null adapter counts as both missing and switched
 * off. Name and address are queried only when the granted state reads true; otherwise a permission
 * hint is shown.
 */
package com.calnenor.toolbox.tools.system

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.tools.system.SystemTools2.infoRow

/** 这台设备有没有蓝牙硬件、开没开、支不支持 BLE，以及本机蓝牙名和地址。 */
@SuppressLint("MissingPermission")
@Composable
internal fun ColumnScope.BluetoothHardwareRows(
    ctx: Context,
    adapter: BluetoothAdapter?,
    granted: MutableState<Boolean>
) { 
    infoRow("蓝牙硬件", if (adapter == null) "这台设备没有蓝牙" else "有")
    infoRow("开关", if (adapter != null && adapter.isEnabled) "已开启" else "未开启")
    // If the package manager query throws, this row shows 读不到.
    infoRow("BLE", runCatching {
        if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) "支持低功耗" else "只支持经典蓝牙"
    }.getOrDefault("读不到"))
    // 本机名称 / 地址：Android 12+ 要「蓝牙-连接」权限才读得到。
    // 直接显示本机蓝牙名和蓝牙地址。
    infoRow("本机蓝牙名", if (!readBluetoothGranted(granted)) "要先给「附近的设备」权限"
        else runCatching { adapter?.name }.getOrNull().orEmpty().ifBlank { "读不到" })
    // Only this last row passes false as the extra argument.
    infoRow("本机地址", if (!readBluetoothGranted(granted)) "—（同上）"
        else runCatching { adapter?.address }.getOrNull() ?: "读不到", false)
}
