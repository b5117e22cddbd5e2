/*
 * Takes latitude and longitude as text; the action fetches current weather through Sources and
 * shows temperature, wind speed, the weather code and that code's label.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calnenor.toolbox.net.Sources
import com.calnenor.toolbox.ui.AsyncAction
import com.calnenor.toolbox.ui.Field

@Composable
fun WeatherView() = Column {
    var lat by remember { mutableStateOf("31.23") }
    var lon by remember { mutableStateOf("121.47") }
    Field("纬度", lat, { lat = it }, numeric = true)
    Field("经度", lon, { lon = it }, numeric = true)
    AsyncAction("查询当前天气", run = {
        val w = Sources.weather(lat.toDouble(), lon.toDouble())
        "局部气温 ${w.temp} °C，风速 ${w.wind} km/h，天气代码 ${w.code}\n${Sources.weatherCodeLabel(w.code)}"
    })
}
