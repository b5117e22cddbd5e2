package com.calnenor.toolbox.tools.system

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

@Composable
internal fun ColumnScope.BondedDevicesContent(
    bonded: List<BluetoothDevice>,
) {
    // The divider is dropped only under the last device, so the final row closes the card cleanly.
    bonded.forEachIndexed { i, d ->
        // Reading the name may be refused or yield null; fall back to a generic label.
        val name = runCatching { d.name }.getOrNull() ?: "未知设备"
        // The hardware address is shown even when the name falls back to the generic label.
        SettingRow(
            name,
            d.address,
            icon = "牙",
            iconColor = AppleColors.Blue,
            showDivider = i != bonded.lastIndex,
        )
    }
}
