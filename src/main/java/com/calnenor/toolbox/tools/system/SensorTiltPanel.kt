package com.calnenor.toolbox.tools.system

import android.hardware.Sensor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.ui.ResultBox
import kotlin.math.atan2
import kotlin.math.sqrt

// 水平仪：加速度计倾角估算 + 气泡水准。平放读出 俯仰/横滚 为 0° 即为水平。
@Composable
fun SensorTiltPanel() {
    val context = LocalContext.current
    var ax by remember { mutableFloatStateOf(0f) }
    var ay by remember { mutableFloatStateOf(0f) }
    var az by remember { mutableFloatStateOf(0f) }
    // Starts false, so a device without the sensor says so; the first sample sets it.
    var available by remember { mutableStateOf(false) }
    // A missing x, y or z value reads as 0, so a short sample vector gives a reading instead of
    // throwing.
    SystemTools.SensorHub(context, Sensor.TYPE_ACCELEROMETER, onSample = { v ->
        available = true
        ax = v.getOrNull(0) ?: 0f
        ay = v.getOrNull(1) ?: 0f
        az = v.getOrNull(2) ?: 0f
    })
    // 俯仰由 -ay 对 (ax, az) 求角，横滚由 ax 对 (ay, az) 求角；加 1e-6 防止分母为 0。
    val degX = Math.toDegrees(atan2(-ay.toDouble(), sqrt(ax * ax + az * az + 1e-6))).toFloat()
    // Roll is the mirror of pitch. With ax = 9.81 and ay = az = 0 it is about 90°, and with ax and
    // ay 0 it is 0°, which means level.
    val degY = Math.toDegrees(atan2(ax.toDouble(), sqrt(ay * ay + az * az + 1e-6))).toFloat()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (!available) ResultBox("这台设备没有加速度计。")
        else {
            // Both angles are recomputed on every recomposition from the latest ax and ay.
            SystemTools.BubbleLevel(degX, degY)
            GroupCard { SensorAngleRows(degX, degY) }
        }
    }
}
