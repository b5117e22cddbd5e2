/*
 * Shows the paired Bluetooth devices as SettingRow entries, sorted by name, with a placeholder row
 * when the list is empty. Each name and address is read inside runCatching, so a thrown exception
 * (such as a missing permission) gives an empty name or "?" and does not break composition.
 */
package com.calnenor.toolbox.tools.system

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.tools.system.SystemTools2.bondLabel
import com.calnenor.toolbox.tools.system.SystemTools2.codLabel
import com.calnenor.toolbox.tools.system.SystemTools2.typeLabel

/** 已配对设备列表（按名字排）。 */
@SuppressLint("MissingPermission")
@Composable
internal fun ColumnScope.BluetoothDeviceRows(
    devices: MutableState<List<BluetoothDevice>>
) {
    val list = readBluetoothDevices(devices)
    // When the list is empty, the loop below draws nothing, so only this placeholder appears.
    if (list.isEmpty()) SettingRow("没有已配对设备", "这里只列配对好的，不含扫描", null,
        "牙", AppleColors.blue, false)
    // Sorting uses the same guarded name read, so a device whose name is null or throws sorts
    // first as an empty string.
    list.sortedBy { runCatching { it.name }.getOrNull().orEmpty() }.forEachIndexed { i, d ->
        // 标题显示设备名字，名字读不到或为空时显示「没给名字」
        val title = runCatching { d.name }.getOrNull().orEmpty().ifBlank { "（没给名字）" }
        val addr = runCatching { d.address }.getOrNull() ?: "?"
        // 副标题：地址、设备类别、类型、配对状态
        SettingRow(title, "$addr　${codLabel(d)}　${typeLabel(d)}　${bondLabel(d)}", null,
            "牙", AppleColors.blue, i != list.lastIndex)
    }
}
