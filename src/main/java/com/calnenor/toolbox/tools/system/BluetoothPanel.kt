/*
 * Reads the Bluetooth adapter and, where allowed, its bonded devices, then shows the adapter
 * status and either a device list or an explanation. Data flows one way: the system service gives
 * the adapter, the permission check gates the bonded-device read, and the resulting list decides
 * which branch of the column is drawn. The panel only reads; it neither requests a permission nor
 * changes the adapter.
 */
package com.calnenor.toolbox.tools.system

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.ResultBox

/**
 * Bluetooth panel: shows adapter info always, and the paired-device list only when it can be
 * read and is non-empty.
 */
@Composable
internal fun BluetoothPanel() {
    val context = LocalContext.current
    // The BluetoothManager lookup is remembered, so the system service is fetched once
    // per composition. The safe cast leaves mgr null when the service is absent, and
    // everything downstream then sees a null adapter.
    val mgr = remember {
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }
    // adapter may be null, either on devices without Bluetooth or when mgr is null.
    // BluetoothStatusContent receives it as is.
    val adapter = mgr?.adapter
    // BLUETOOTH_CONNECT is only a runtime permission from API 31 on
    val canRead = Build.VERSION.SDK_INT < 31
            || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    // Keyed on canRead, so the list is rebuilt only when permission status flips, not
    // on every recomposition. Without the permission the list stays empty, and the
    // read is never attempted. Any throw from bondedDevices, such as a
    // SecurityException, also yields an empty list. The same goes for a null adapter
    // or a null set.
    val bonded = remember(canRead) { if (!canRead) emptyList() else runCatching { adapter?.bondedDevices?.toList() ?: emptyList() }.getOrDefault(emptyList()) }
    Column(modifier = Modifier,
        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, ) {
        SectionLabel(text = "适配器")
        GroupCard {
            // adapter is re-read from the remembered mgr on every recomposition, unlike the cached
            // bonded list.
            BluetoothStatusContent(adapter = adapter, bonded = bonded)
        }
        // The device section appears only when at least one bonded device was read. An
        // empty list falls through to the message box, whether it is empty because no
        // devices are paired or because reading was not allowed.
        if (bonded.isNotEmpty()) {
            SectionLabel(text = "设备")
            GroupCard {
                // This is the same remembered snapshot, so devices paired after the panel was
                // composed appear only once canRead changes or the panel is entered again.
                BondedDevicesContent(bonded = bonded)
            }
        } else {
            // The spacer appears only in the empty branch, giving the message box room below the
            // adapter card.
            Spacer(modifier = Modifier.height(8.dp))
            // The message depends on canRead, telling the user apart from "nothing
            // paired" versus "permission not granted". Both cases otherwise look the
            // same, since each gives an empty list.
            ResultBox(text = if (canRead) "没有已配对设备。" else
                "Android 12+ 要「附近的设备」权限才能列，本工具没申请，去蓝牙设置里看更直接。",
                )
        }
    }
}
