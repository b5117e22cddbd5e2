/*
 * Shows battery readings that refresh every three seconds. A looping coroutine bumps a counter,
 * and each recomposition re-reads the battery broadcast and BatteryManager. The values then pass
 * to BatteryDetailsContent, which packs them into a SystemTools2.Cell for BatteryInfoRows.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun SystemToolsBatteryCard() {
    val batteryContext = LocalContext.current
    // Reading this counter in composition makes each increment re-run the body and re-sample; plus
    // one, it also numbers the samples.
    val repaint = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so one loop runs for the card's lifetime and is cancelled when it leaves
    // composition.
    LaunchedEffect(Unit) {
        // 每 3 秒重新采样一次
        while (true) {
            delay(3000)
            repaint.intValue = repaint.intValue + 1
        }
    }
    val bm = batteryContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    // A null receiver just returns the current sticky battery intent, which may itself be null.
    val bat = batteryContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val levelRaw = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
    // Level 45 on scale 50 gives 90; with no level it falls back to the capacity property, or -1
    // without a BatteryManager.
    val percent = if (levelRaw >= 0) levelRaw * 100 / scale
    else bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
    // The extra is in tenths of a degree: 312 becomes 31.2.
    val tempC = (bat?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0
    val voltage = bat?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
    val status = bat?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
    val plugged = bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionLabel("实时", "第 ${repaint.intValue + 1} 次采样，每 3 秒")
        GroupCard {
            BatteryDetailsContent(percent = percent, status = status, plugged = plugged, voltage = voltage, tempC = tempC, bm = bm)
        }
        ResultBox(
            "「电池健康度」要设计容量与循环次数，framework 不向普通应用开放，所以这里给不出可信数字。上面这些是系统真提供的。要精确健康度得读厂商电池节点，需要 root。",
        )
    }
}

/** 电池卡的明细行：把这一次采样拼成 [SystemTools2.Cell] 交给 [BatteryInfoRows]，电流和电荷从 [bm] 读。 */
@Composable
private fun ColumnScope.BatteryDetailsContent(percent: Int, status: Int, plugged: Int, voltage: Int, tempC: Double, bm: BatteryManager?) {
    // Temperature returns to tenths (31.2 → 312); Int.MIN_VALUE marks current and charge
    // unreadable when bm is null.
    BatteryInfoRows(
        SystemTools2.Cell(
            percent, status, plugged, voltage, (tempC * 10).roundToInt(), "",
            bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: Int.MIN_VALUE,
            bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) ?: Int.MIN_VALUE,
        ),
    )
}
