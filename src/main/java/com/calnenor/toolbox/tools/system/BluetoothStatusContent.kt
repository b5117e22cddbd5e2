/*
 * Shows three status rows from a nullable Bluetooth adapter and a bonded-device list; a null
 * adapter reads as no hardware and as switched off.
 */
package com.calnenor.toolbox.tools.system

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.BluetoothStatusContent(
    adapter: BluetoothAdapter?,
    bonded: List<BluetoothDevice>,
) {
    SystemTools.r("蓝牙硬件", if (adapter == null) "不支持" else "有")
    SystemTools.r("开关", if (adapter != null && adapter.isEnabled) "已开启" else "未开启")
    SystemTools.r("已配对", "${bonded.size} 台", false)
}
