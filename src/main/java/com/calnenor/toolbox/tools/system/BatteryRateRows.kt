/*
 * Shows the time since plugging in and a charging rate taken from the percent gained over the
 * baseline that pollBattery recorded, plus an estimate of the time to full.
 */
package com.calnenor.toolbox.tools.system

import android.os.SystemClock
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import kotlin.math.roundToInt

// 按本次插电以来的涨幅估算充电速度；不满一分钟不算
@Composable
fun ColumnScope.BatteryRateRows(c: SystemTools2.Cell, pluggedAt: MutableLongState, pctAtPlug: MutableIntState) {
    val minutes = (SystemClock.elapsedRealtime() - pluggedAt.longValue) / 60_000.0
    val gained = c.pct - pctAtPlug.intValue
    SystemTools2.infoRow(
        "本次接入至今",
        SystemTools2.fmtHms(SystemClock.elapsedRealtime() - pluggedAt.longValue),
    )
    // For example, a gain of 10 points in 5 minutes gives 2.00 %/min, and at 60% the remaining 40
    // points need 40 / 2 = 20 minutes. A rate of 0.05 %/min or less gives no estimate.
    SystemTools2.infoRow(
        "当前速度",
        if (minutes >= 1.0) {
            "${"%.2f".format(gained / minutes)} %/分钟　" +
                if (gained / minutes > 0.05) {
                    "按这个速度充满约还需 ${((100 - c.pct) / (gained / minutes)).roundToInt()} 分钟"
                } else {
                    "涨幅太小，算不出剩余时间"
                }
        } else {
            "再等一分钟才有数"
        },
        false,
    )
}
