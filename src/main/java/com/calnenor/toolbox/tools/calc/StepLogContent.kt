/*
 * Shows the device's step counter total alongside a stored step log. A remembered listener writes
 * each sensor reading into total, and DisposableEffect keeps that listener registered only while
 * the screen is composed. loadStepsLog receives log and loaded once when the screen opens. The
 * shared states go to StepCard and LogSection, whose returned content runs inside each GroupCard,
 * and note is shown below whenever it holds text.
 */
package com.calnenor.toolbox.tools.calc

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.ResultBox

@Composable
fun StepLogContent() {
    val ctx = LocalContext.current
    // The nullable cast makes sm null when no sensor service comes back, and every later use
    // checks for that.
    val sm = remember { ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager? }
    // This is null on devices without a step counter, and then no listener is ever registered.
    val sensor = remember { sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) }
    // -1 means no sensor reading has arrived yet; a real count is never negative.
    val total = remember { mutableStateOf(-1) } // 开机以来步数
    // today and note are passed to StepCard, and note is also shown in the ResultBox at the
    // bottom.
    val today = remember { mutableStateOf("") }
    val log = remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    val note = remember { mutableStateOf("") }
    // Passed together with log to both loadStepsLog and LogSection.
    val loaded = remember { mutableStateOf(false) }

    // One remembered instance, so unregister removes the same listener that was registered.
    val listener = remember {
        object : SensorEventListener {
            /**
             * The step counter reports a running total since boot as a float, so it is truncated
             * to whole steps and stored as is, not as a delta.
             */
            override fun onSensorChanged(e: SensorEvent) { total.value = e.values[0].toInt() }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
    }
    // Keyed on the sensor, so the listener is removed when this leaves composition and the sensor
    // stops reporting.
    DisposableEffect(sensor) {
        if (sensor != null && sm != null) sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        onDispose { if (sensor != null && sm != null) sm.unregisterListener(listener) }
    }
    // 载入记录
    LaunchedEffect(Unit) { loadStepsLog(log, loaded) }

    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The content StepCard returns is invoked with this card's receiver, so it draws inside
        // the GroupCard.
        GroupCard { StepCard(sensor, total, today, note, log)(this) }

        Spacer(Modifier.height(10.dp))
        SectionLabel("最近记录")
        GroupCard { LogSection(loaded, log)(this) }

        if (note.value.isNotEmpty()) ResultBox(note.value)
        // For example, 5000 steps comes to about 3.25 km and 200 kcal.
        ResultBox("换算按 1000 步约 0.65 公里、约 40 千卡，个体差异很大，只能当量级参考。")
    }
}
