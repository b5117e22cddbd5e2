package com.calnenor.toolbox.tools.net

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calnenor.toolbox.net.Sources
import com.calnenor.toolbox.ui.AsyncAction
import com.calnenor.toolbox.ui.Field

@Composable
fun WeatherQueryPanel() {
    // Inputs are held as raw text so partial entries can be typed; they are parsed only when the
    // query runs.
    var lat by remember { mutableStateOf("31.23") }
    var lon by remember { mutableStateOf("121.47") }
    Field("纬度", lat, { lat = it }, numberInput = true)
    Field("经度", lon, { lon = it }, numberInput = true)
    AsyncAction("查询当前天气", work = {
        val w = Sources.weather(lat.toDouble(), lon.toDouble())
        "局部气温 ${w.temperatureC} °C，风速 ${w.windKmh} km/h，天气代码 ${w.weatherCode}\n${w.description}"
    })
}
