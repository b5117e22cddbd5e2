/*
 * Music platforms with display labels and server names; searchable returns every entry except
 * LOCAL, in declaration order.
 */
package com.calnenor.toolbox.net

enum class MusicSource(val label: String, val metingServer: String) {
    NETEASE("网易云", "netease"), QQ("QQ音乐", "tencent"), KUWO("酷我", "kuwo"), LOCAL("本地", "local");
    companion object { fun searchable() = entries.filterNot { it == LOCAL } }
}
