/*
 * Runs until the calling coroutine is cancelled, publishing each reading to Compose state and
 * bumping a tick counter. It also owns the plug-session baseline (pluggedAt, pctAtPlug) and the
 * curve list, which the rate rows and the curve rows read.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 自动轮询：每三秒在 IO 线程读一次电池信息。插电期间每 20 秒记一个曲线点，最多留 20 个。
suspend fun pollBattery(
    curve: SnapshotStateList<Pair<Long, Int>>,
    ctx: Context,
    cell: MutableState<SystemTools2.Cell>,
    tick: MutableIntState,
    pluggedAt: MutableLongState,
    pctAtPlug: MutableIntState,
) {
    while (true) {
        val c = withContext(Dispatchers.IO) { SystemTools2.readCell(ctx) }
        cell.value = c
        tick.intValue = tick.intValue + 1
        // 记本次充电开始的时刻和电量，给"边充边涨了多少"定基准——拔了就清零，
        // 下回再插重新记，免得拿上回的账当这回的。
        if (c.plugged != 0) {
            // A pluggedAt of 0 means no session is active, so only the first plugged sample of a
            // session sets the baseline.
            if (pluggedAt.longValue == 0L) {
                pluggedAt.longValue = SystemClock.elapsedRealtime()
                pctAtPlug.intValue = c.pct
            }
            val last = curve.lastOrNull()
            // A point is added when the curve is empty or when its last point is at least 20 000
            // ms old.
            if (last == null || last.first <= SystemClock.elapsedRealtime() - 20_000L) {
                curve.add(SystemClock.elapsedRealtime() to c.pct)
                while (curve.size > 20) curve.removeAt(0)
            }
        } else {
            pluggedAt.longValue = 0L
            // A value of -1 marks that no baseline percent exists while the device is unplugged.
            pctAtPlug.intValue = -1
        }
        delay(3000)
    }
}
