/*
 * Turns a list of numbers into a one-line block chart and maps a Celsius temperature to a named
 * band.
 */
package com.calnenor.toolbox.tools.calc

/** 计步与体温记录两页共用的小工具。 */
object CalcTools2 {

    /** 把一串数画成 ▁…█ 的字符走势，最低一格、最高满格，全都一样时画中间一格。 */
    fun sparkline(xs: List<Double>): String {
        // xs must be non-empty because min() throws otherwise. The values 1, 2, 3 map to bar
        // indices 0, 3, 7.
        val lo = xs.min(); val hi = xs.max()
        val bars = "▁▂▃▄▅▆▇█"
        return xs.joinToString("") { v ->
            if (hi == lo) "▄" else bars[((v - lo) / (hi - lo) * (bars.length - 1)).toInt()].toString()
        }
    }

    /** 体温（摄氏）所在区间，分档同体温工具。 */
    fun zone(c: Double): String = when {
        c < 35 -> "偏低"; c < 37.3 -> "正常"; c < 38.0 -> "低热"
        c < 39.0 -> "中度发热"; else -> "高热"
    }
}
