/*
 * Builds one setting row per sensor, showing its type label, trimmed range, power draw when
 * positive, and a FIFO tag when fifoMaxEventCount is positive.
 */
package com.calnenor.toolbox.tools.system

import android.hardware.Sensor
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.design.SettingRow

// 通用：列出一组传感器 + 供电等关键信息。
@Composable
fun SensorRows(items: List<Sensor>) {
    // Every row but the last gets a divider, and an empty list draws nothing. A draw of 4.5 mA
    // adds the high-drain note, but 3.0 mA does not.
    items.forEachIndexed { i, s ->
        SettingRow(
            s.name,
            "${SystemTools.typeLabel(s.type)} · 量程 ${SystemTools.trim(s.maximumRange)}" +
                if (s.power > 0f) " · ${s.power} mA" + (if (s.power > 3f) "（高耗电）" else "") else "",
            if (s.fifoMaxEventCount > 0) "FIFO" else "",
            divider = i != items.lastIndex,
        )
    }
}
