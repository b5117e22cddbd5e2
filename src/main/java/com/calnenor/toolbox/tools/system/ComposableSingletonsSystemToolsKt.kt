package com.calnenor.toolbox.tools.system

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.ResultBox
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Holds the panel lambdas as single shared instances, so they are allocated once rather than on
 * each recomposition. Each one is wrapped by composableLambdaInstance under its own fixed integer
 * key.
 */
public object `ComposableSingletons$SystemToolsKt` {
    internal val lambda_1:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1286854235, false, lambda_1_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_2:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(300271546, false, lambda_2_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_3:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-686311143, false, lambda_3_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_4:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1672893832, false, lambda_4_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_5:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1635490775, false, lambda_5_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_6:
        Function3<ColumnScope, Composer?, Int, Unit> =
        composableLambdaInstance(2017829432, false, lambda_6_impl) as Function3<ColumnScope, Composer?, Int, Unit>

    internal val lambda_7:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(648908086, false, lambda_7_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_8:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-337674603, false, lambda_8_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_9:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1324257292, false, lambda_9_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_10:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1984127315, false, lambda_10_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_11:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-838638935, false, lambda_11_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_12:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1825221624, false, lambda_12_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_13:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1483162983, false, lambda_13_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_14:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(496580294, false, lambda_14_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_15:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-490002395, false, lambda_15_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_16:
        Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1476585084, false, lambda_16_impl) as Function2<Composer?, Int, Unit>

    /**
     * Bluetooth panel: shows adapter info always, and the paired-device list only when it can be
     * read and is non-empty.
     */
    internal val lambda_17: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1831799523, false, @Composable {
                val context = LocalContext.current
                // The BluetoothManager lookup is remembered, so the system service is fetched once
                // per composition. The safe cast leaves mgr null when the service is absent, and
                // everything downstream then sees a null adapter.
                val mgr = remember {
                    context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                }
                // adapter may be null, either on devices without Bluetooth or when mgr is null.
                // AdapterGroupContent receives it as is.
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
                        AdapterGroupContent(adapter = adapter, devices = bonded)
                    }
                    // The device section appears only when at least one bonded device was read. An
                    // empty list falls through to the message box, whether it is empty because no
                    // devices are paired or because reading was not allowed.
                    if (bonded.isNotEmpty()) {
                        SectionLabel(text = "设备")
                        GroupCard {
                            DeviceGroupContent(devices = bonded)
                        }
                    } else {
                        Spacer(modifier = Modifier.height(8.dp))
                        // The message depends on canRead, telling the user apart from "nothing
                        // paired" versus "permission not granted". Both cases otherwise look the
                        // same, since each gives an empty list.
                        ResultBox(text = if (canRead) "没有已配对设备。" else
                            "Android 12+ 要「附近的设备」权限才能列，本工具没申请，去蓝牙设置里看更直接。",
                            )
                    }
                }
        }) as Function2<Composer?, Int, Unit>

    internal val lambda_18: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(845216834, false, lambda_18_impl) as Function2<Composer?, Int, Unit>

    internal val lambda_19: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-141365855, false, lambda_19_impl) as Function2<Composer?, Int, Unit>
}
