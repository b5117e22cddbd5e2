/*
 * Queries ConnectivityManager for the active network's capabilities and DNS servers on each
 * composition, then lays them out as rows in one card followed by a note box. A missing service,
 * no active network or a failed lookup all end as null, which the rows show as none, no or a dash.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.ui.ResultBox

@Composable
fun NetworkInfoPage() {
    val ctx = LocalContext.current
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val net = cm?.activeNetwork
    val caps = runCatching { net?.let { cm?.getNetworkCapabilities(it) } }.getOrNull()
    // Servers are comma-joined, and an address with no host string prints as a question mark.
    val dns = runCatching { cm?.getLinkProperties(net)?.dnsServers?.joinToString(", ") { it.hostAddress ?: "?" } }.getOrNull()

    Column {
        GroupCard {
            // Wi-Fi is checked first, so a network carrying both Wi-Fi and cellular transports is
            // labelled Wi-Fi.
            SystemTools.r("连接", when {
                caps == null -> "无"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "蜂窝"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "有线"
                else -> "其他"
            })
            SystemTools.r("可上公网", if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) "是" else "否")
            SystemTools.r("已通过验证", if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) "是" else "否")
            SystemTools.r("下/上行带宽", caps?.let { "${it.linkDownstreamBandwidthKbps} / ${it.linkUpstreamBandwidthKbps} kbps" } ?: "—")
            SettingRow("DNS", value = dns ?: "—", showDivider = false)
        }
        ResultBox("读不到 Wi-Fi 名称：Android 12 之后要精确定位权限。查公网 IP 用「IP 查询」。")
    }
}
