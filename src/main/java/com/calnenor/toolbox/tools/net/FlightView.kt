/*
 * Composes a free-text route field and an ask button. The button's action sends the text to
 * Sources.flightChat and returns the reply as the result text.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calnenor.toolbox.net.Sources
import com.calnenor.toolbox.ui.AsyncAction
import com.calnenor.toolbox.ui.Field

@Composable
fun FlightView() = Column {
    // Remembered so the typed text survives recomposition. It starts empty, so an untouched field
    // is rejected by the check below.
    val q = remember { mutableStateOf("") }
    Field("想查的航线", q.value, { q.value = it }, singleLine = false)
    AsyncAction("询问") {
        // check throws IllegalStateException with this hint before any network call is made.
        check(q.value.isNotBlank()) { "先写一句要查什么，比如「12月上海飞东京往返」" }
        // A fresh session id per query means no conversation carries over between asks.
        Sources.flightChat(q.value, Sources.randomSessionId()) {}.ifBlank { "接口没有返回内容，稍后再试" }
    }
}
