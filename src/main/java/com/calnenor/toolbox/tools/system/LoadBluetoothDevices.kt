/*
 * Loads the bonded devices on the IO dispatcher and writes them into the devices state, skipping
 * the load when the granted state reads false.
 */
package com.calnenor.toolbox.tools.system

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读已配对设备列表。要蓝牙连接权限（Android 12+），没给权限不读。 */
@SuppressLint("MissingPermission")
internal suspend fun loadBluetoothDevices(
    granted: MutableState<Boolean>,
    adapter: BluetoothAdapter?,
    devices: MutableState<List<BluetoothDevice>>
) {
    // Returning early leaves the devices state as it was.
    if (!readBluetoothGranted(granted)) return
    val list = withContext(Dispatchers.IO) {
        // A null adapter, a null set or a thrown exception each give an empty list, which is still
        // written.
        runCatching { adapter?.bondedDevices?.toList() ?: emptyList() }.getOrElse { emptyList() }
    }
    setBluetoothDevices(devices, list)
}
