/*
 * Holds two small lookup screens, IP lookup and AI questions. Each is a remembered text field plus
 * an AsyncAction button whose returned string becomes the result.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calnenor.toolbox.net.Sources
import com.calnenor.toolbox.ui.AsyncAction
import com.calnenor.toolbox.ui.Field

/** IP 查询：留空查自己的出口 IP，填了查该 IP 的归属地。 */
@Composable
fun IpView() = Column {
    val ip = remember { mutableStateOf("") }
    Field("IP（留空查本机出口 IP）", ip.value, { ip.value = it })
    AsyncAction("查询") {
        // The trimmed text is passed even when it is empty. The five fields of the reply are then
        // laid out one per line.
        val r = Sources.ipLookup(ip.value.trim())
        "IP　${r.ip}\n国家　${r.country}\n城市　${r.city}\n运营商　${r.isp}\nASN　${r.asn}"
    }
}

/** AI 问答：问一句答一句。 */
@Composable
fun AiView() = Column {
    val q = remember { mutableStateOf("") }
    Field("问题", q.value, { q.value = it }, singleLine = false)
    AsyncAction("提问", run = askAiAction(q))
}
