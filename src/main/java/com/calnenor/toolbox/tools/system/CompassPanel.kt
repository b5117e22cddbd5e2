/*
 * Turns rotation-vector sensor readings into a compass heading and draws it on a dial, with a
 * setting row beneath. SensorHub calls the lambda for each reading. The lambda writes the heading
 * into azimState, which both Dial and AzimuthSettingRow read, so each event redraws the visible
 * parts. Until a first reading arrives, the panel shows the no-sensor message instead.
 */
package com.calnenor.toolbox.tools.system

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.ui.ResultBox

/**
 * 监听旋转矢量传感器，把方向转成方位角（0–360°），用仪表盘显示。
 */
@Composable
internal fun CompassPanel() {
    val context = LocalContext.current
    val azimState = remember { mutableFloatStateOf(0f) }
    // The delegate writes through to azimState, which is passed as a holder to AzimuthSettingRow
    // so the row reads the live value.
    var azim by azimState
    // Starts false, so a device without the sensor says so; the first reading sets it.
    var available by remember { mutableStateOf(false) }

    SystemTools.SensorHub(context, Sensor.TYPE_ROTATION_VECTOR) { values ->
        available = true
        // Both arrays are allocated on every sensor event; getRotationMatrixFromVector fills a 3×3
        // matrix when given nine elements, and getOrientation writes azimuth, pitch and roll into
        // the three slots.
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // getOrientation gives azimuth in radians from -π to π; adding 360 before the remainder
        // maps negatives into 0–360, e.g. -90° becomes 270°, and 360° itself wraps to 0.
        val az = ((Math.toDegrees(orientation[0].toDouble()) + 360) % 360).toFloat()
        azim = az
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // available is never set back to false, so once a reading has arrived the dial stays up
        // even if readings stop.
        if (!available) {
            ResultBox("这台设备没有旋转矢量传感器。指南针要靠磁力计，多数平板与部分低端机没有。")
        } else {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(220.dp),
                contentAlignment = Alignment.Center
            ) {
                // Dial receives a plain float, which is read again from azim on each
                // recomposition.
                SystemTools.Dial(azim)
            }
            GroupCard { with(AzimuthSettingRow(azimState)) { Content() } }
        }
    }
}
