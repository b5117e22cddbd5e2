/*
 * Turns one battery snapshot into label/value rows through SystemTools2.infoRow. Raw
 * BatteryManager codes and units become readable text, and a placeholder is shown where a field is
 * out of range or was not reported.
 */
package com.calnenor.toolbox.tools.system

import android.os.BatteryManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.BatteryInfoRows(c: SystemTools2.Cell) {
    SystemTools2.infoRow(
        "电量",
        if (c.pct in 0..100) "${c.pct}%" else "读不到",
    )
    SystemTools2.infoRow(
        "充放电",
        when (c.status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "充电中"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "放电中"
            BatteryManager.BATTERY_STATUS_FULL -> "已充满"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "不在充电"
            else -> "系统没给状态"
        },
    )
    // A plugged value of 0 means the device runs on battery. Any value that matches none of the
    // single-source constants, such as several source flags added together, falls through to the
    // last branch.
    SystemTools2.infoRow(
        "供电来源",
        when (c.plugged) {
            0 -> "电池"
            BatteryManager.BATTERY_PLUGGED_AC -> "电源适配器"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "无线充电"
            else -> "多路同时"
        },
    )
    // The voltage is in millivolts, so 4150 shows as "4150 mV (4.15 V)". Zero or a negative value
    // shows a dash.
    SystemTools2.infoRow(
        "电压",
        if (c.volt > 0) "${c.volt} mV（${"%.2f".format(c.volt / 1000.0)} V）" else "—",
    )
    // The temperature is in tenths of a degree, so 435 shows as 43.5 °C and, being above 420, also
    // gets the warm note.
    SystemTools2.infoRow(
        "电池温度",
        "${"%.1f".format(c.temp / 10.0)} °C" +
            if (c.temp > 420) "（偏热）" else "",
    )
    SystemTools2.infoRow("电池技术", if (c.tech.isBlank()) "—" else c.tech)
    // Int.MIN_VALUE 表示系统没给这个值；正负按系统给的原样显示
    SystemTools2.infoRow(
        "瞬时电流",
        if (c.currentNow == Int.MIN_VALUE) "这个 ROM 不开放"
        else "${c.currentNow / 1000} mA" +
            if (c.currentNow > 0) "（在充）" else "（在放）",
    )
    SystemTools2.infoRow(
        "剩余电荷",
        // 这个不是电量百分比，是电池当前存着的电荷（单位 µAh）
        if (c.chargeCounter == Int.MIN_VALUE) "这个 ROM 不开放"
        else "${c.chargeCounter} µA·h",
        false,
    )
}
