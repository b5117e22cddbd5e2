/*
 * Builds the home, renovation, car, travel, garden, cleaning and pet calculators listed in
 * HomeTools.list, each wrapped by d into a CALC-category descriptor. Every run block reads
 * labelled fields through Inputs, mostly through p, which rejects a missing number but lets 0 and
 * negatives through. It combines them with fixed ratios and returns a single result line formatted
 * by t. Shared helpers round up to standard wire sizes and breaker ratings and convert clock times
 * to and from minutes within one day. The list is built once, in display order.
 */
package com.calnenor.toolbox.tools.cat

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.textTool
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Every tool here shares category CALC and the same keywords list; fields is a vararg forwarded to
 * textTool with the spread operator, and run turns the filled Inputs into the result text.
 */
private fun d(
    id: String,
    name: String,
    desc: String,
    vararg fields: FieldSpec,
    button: String = "",
    run: Inputs.() -> String,
): ToolDescriptor = textTool(
    category = Category.CALC,
    id = "$id",
    title = name,
    summary = desc,
    keywords = listOf("", "", ""),
    fields = *fields,
    button = button,
    run = run,
)

/**
 * NaN is the fallback so that an empty or non-numeric entry differs from a genuine 0, and 0 and
 * negatives are also rejected; both messages quote the field label.
 */
private fun Inputs.requirePositive(label: String): Double {
    val v = num(label, Double.NaN)
    check(!v.isNaN()) { "$label」那栏没填数字" }
    check(v > 0) { "$label」要填大于 0 的数" }
    return v
}

/**
 * Only a missing or non-numeric entry is rejected; 0 and negatives pass, so a division by such a
 * field gives Infinity or NaN, which t prints as empty.
 */
private fun Inputs.p(label: String): Double {
    val v = num(label, Double.NaN)
    check(!v.isNaN()) { "$label」那栏没填数字" }
    return v
}

/** 数字别拖一串小数尾巴，两位就够用。 */
private fun t(x: Double, digits: Int = 2): String {
    // NaN and infinite values, such as a division by a zero field, print as an empty string.
    if (x.isNaN() || x.isInfinite()) return ""
    // Trailing zeros are trimmed only when digits is above 0.
    val text = "%.${digits}".format(x).let { if (digits > 0) it.trimEnd('0').trimEnd(*charArrayOf()) else it }
    // When nothing remains after trimming, the result falls back to 0.
    return if (text.isBlank()) "0" else text
}

/**
 * Thin wrapper over kotlin.math.cos, used by the great-circle distance tool.
 */
private fun cosOf(rad: Double): Double = kotlin.math.cos(rad)
/**
 * Plain absolute value, used so that a negative percentage difference is checked against the same
 * limit as a positive one.
 */
private fun absPct(x: Double): Double = abs(x)

/** 向上取到 1.5/2.5/4/6/10 这几档，超过 6 一律取 10。 */
private fun ceil2(x: Double): Double = when {
    // The first size at or above x is returned, so 3.98 gives 4.0 and 6.1 gives 10.0.
    x <= 1.5 -> 1.5
    x <= 2.5 -> 2.5
    x <= 4.0 -> 4.0
    x <= 6.0 -> 6.0
    else -> 10.0
}

/** 取不小于 x 的最小常用档位，超出最大档时原样返回。 */
private fun ceilStd(x: Double): Double =
    listOf(6.0, 10.0, 16.0, 20.0, 25.0, 32.0, 40.0, 63.0).firstOrNull { it >= x } ?: x

/** 把时、分折成分钟数；没填分钟当 0。 */
private fun clockToMin(s: String): Int {
    val parts = s.split(*charArrayOf())
    // A missing or non-numeric hour aborts through error; 21:30 gives 21 × 60 + 30 = 1290.
    val h = parts.getOrNull(0)?.toDoubleOrNull() ?: error("")
    val m = parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0
    // toInt truncates, so fractional minutes are dropped.
    return (h * 60 + m).toInt()
}

/** 把分钟折回一天之内，拼成“时:分”。 */
private fun fmtFromMin(m: Double): String {
    // 1440 minutes make a day.
    val day = 24 * 60
    // Rounding happens before the wrap, and % keeps the sign, so a negative value gets a day added
    // on the next line: −30 becomes 1410, which is 23:30.
    var v = m.roundToInt() % day
    if (v < 0) v += day
    val h = v / 60
    val mi = v % 60
    return "$h:${"".format(mi)}"
}

/**
 * 生活·家居分类的计算工具。
 */
object HomeTools {

    val list: List<ToolDescriptor> = buildList {
        // paint 乳胶漆用量
        add(d(
            id = "paint",
            name = "乳胶漆用量",
            desc = "涂布率按 12 平方米/升、刷两遍",
            fields = arrayOf(
                FieldSpec.Text("要刷的墙面积（平方米）", "60"),
                FieldSpec.Text("刷几遍", "2"),
                FieldSpec.Text("每升刷多少平方米", "12"),
            ),
        ) {
            val area = p("要刷的墙面积（平方米）")
            val layers = p("刷几遍")
            val perL = p("每升刷多少平方米")
            // Litres = area × coats / coverage: 60 × 2 / 12 = 10 L, two 5-litre tins, or 11 L with
            // 10% spare.
            val liters = area * layers / perL
            "需要漆约 ${t(liters)} 升　合 ${t(liters / 5)} 桶（5 升装）" +
                "　损耗再留 10% 约 ${t(liters * 1.1)} 升"
        })

        // tile 瓷砖片数
        add(d(
            id = "tile",
            name = "瓷砖片数",
            desc = "含 5% 损耗",
            fields = arrayOf(
                FieldSpec.Text("要铺面积（平方米）", "18"),
                FieldSpec.Text("单砖长（厘米）", "60"),
                FieldSpec.Text("单砖宽（厘米）", "60"),
            ),
        ) {
            val area = p("要铺面积（平方米）")
            // Centimetres squared over 10,000 give m² per tile, so 60 × 60 is 0.36 m².
            val tileArea = p("单砖长（厘米）") *
                p("单砖宽（厘米）") / 10000
            // The net count is 18 / 0.36 = 50, plus 5% makes 52.5 tiles, about 4.4 boxes of 12.
            val pieces = area / tileArea * 1.05
            "约 ${t(pieces, 0)} 片（含 5% 损耗）　净需 " +
                "${t(area / tileArea, 0)} 片　每箱（按 12 片）约 ${t(pieces / 12, 1)} 箱"
        })

        // floor 地板用量
        add(d(
            id = "floor",
            name = "地板用量",
            desc = "按房间面积 + 3% 损耗",
            fields = arrayOf(
                FieldSpec.Text("面积（平方米）", "25"),
                FieldSpec.Text("每箱铺多少平方米", "2.2"),
            ),
        ) {
            val area = p("面积（平方米）")
            val perBox = p("每箱铺多少平方米")
            // 3% waste turns 25 into 25.75 m², and ceil rounds boxes up, so 25.75 / 2.2 = 11.7
            // becomes 12; the skirting length assumes a square room, 4 × √25 + 1 = 21 m.
            val need = area * 1.03
            "含损耗约 ${t(need)} 平方米　要 ${t(ceil(need / perBox), 0)} 箱" +
                "　踢脚线约 ${t(sqrt(area) * 4 + 1)} 米（方形房间估算）"
        })

        // wallpaper 壁纸卷数
        add(d(
            id = "wallpaper",
            name = "壁纸卷数",
            desc = "0.53 米宽 × 10 米长一卷",
            fields = arrayOf(
                FieldSpec.Text("墙面周长（米）", "12"),
                FieldSpec.Text("墙高（米）", "2.7"),
                FieldSpec.Text("对花损耗（%）", "10"),
            ),
        ) {
            // Area = perimeter × height × (1 + waste / 100): 12 × 2.7 × 1.1 = 35.64 m².
            val area = p("墙面周长（米）") *
                p("墙高（米）") *
                (1 + p("对花损耗（%）") / 100)
            // A roll counts as 0.53 × 9 = 4.77 m²; the roll count divides by the same 4.77 and
            // rounds up, so 35.64 / 4.77 = 7.47 becomes 8.
            val rollArea = 0.53 * 9.0
            "墙面约 ${t(area)} 平方米　一卷铺 ${t(rollArea)} 平方米（扣搭接）" +
                "　要 ${t(ceil(area / 4.77), 0)} 卷"
        })

        // concrete 混凝土方量与袋数
        add(d(
            id = "concrete",
            name = "混凝土方量与袋数",
            desc = "长宽高相乘，50 kg 干混打 0.025 方",
            fields = arrayOf(
                FieldSpec.Text("长（米）", "3"),
                FieldSpec.Text("宽（米）", "1"),
                FieldSpec.Text("厚（米）", "0.1"),
            ),
        ) {
            // Cubic metres = length × width × thickness, 3 × 1 × 0.1 = 0.3; at 0.025 m³ per 50 kg
            // bag that is 12 bags, and at 2400 kg/m³ it weighs 720 kg.
            val vol = p("长（米）") *
                p("宽（米）") *
                p("厚（米）")
            "需要 ${t(vol, 3)} 方　合 ${t(vol / 0.025, 0)} 袋" +
                "（50 公斤干混）　约 ${t(vol * 2400)} 公斤重"
        })

        // mortar 砌墙砂浆配比
        add(d(
            id = "mortar",
            name = "砌墙砂浆配比",
            desc = "水泥 : 砂 : 水，按体积",
            fields = arrayOf(
                FieldSpec.Text("要砌多少平方米", "10"),
                FieldSpec.Text("墙厚（砖）", "1"),
            ),
        ) {
            // Wall area is multiplied by thickness in bricks, so a two-brick wall doubles every
            // quantity that follows.
            val area = p("要砌多少平方米") * p("墙厚（砖）")
            // 0.12 m³ of mortar per unit, so 10 gives 1.2 m³.
            val mortar = area * 0.12
            // At 1:4 by volume, cement is one fifth and sand four fifths: 0.24 m³ × 1400 = 336 kg
            // cement and 0.96 × 1450 = 1392 kg sand, plus 128 bricks per unit, 1280.
            val cement = mortar / 5
            "需要砂浆约 ${t(mortar)} 方　按 1:4 体积比：水泥 " +
                "${t(cement * 1400)} 公斤、砂 ${t(4 * mortar / 5 * 1450)} 公斤" +
                "　红砖约 ${t(128 * area, 0)} 块（标准砖）"
        })

        // gypsum 石膏板用量
        add(d(
            id = "gypsum",
            name = "石膏板用量",
            desc = "1.2 × 2.4 米一张",
            fields = arrayOf(
                FieldSpec.Text("要吊/隔的面积（平方米）", "20"),
            ),
        ) {
            // A board is 1.2 × 2.4 = 2.88 m², and ceil rounds up, so 20 m² needs 6.9, that is 7
            // boards; screws are 18 per m² and studs 1.6 m per m².
            val area = p("要吊/隔的面积（平方米）")
            "整板约 ${t(ceil(area / 2.88), 0)} 张（含裁切留一张）" +
                "　自攻螺丝约 ${t(18 * area, 0)} 颗　龙骨约 ${t(1.6 * area)} 米"
        })

        // curtain 窗帘用布
        add(d(
            id = "curtain",
            name = "窗帘用布",
            desc = "按 2 倍褶皱",
            fields = arrayOf(
                FieldSpec.Text("窗宽（米）", "2.8"),
                FieldSpec.Text("要落到的长度（米）", "2.4"),
                FieldSpec.Text("褶皱倍数", "2"),
            ),
        ) {
            // Fabric width is window width × fullness, and 0.2 m is added to the drop.
            val width = p("窗宽（米）") * p("褶皱倍数")
            val length = p("要落到的长度（米）") + 0.2
            val railWidth = 2.8
            // Area divided by the 2.8 m bolt width is rounded up to the next half metre by taking
            // ceil of twice the value and halving: 5.6 × 2.6 / 2.8 = 5.2, which becomes 5.5 m.
            val need = ceil(width * length / railWidth * 2) / 2
            "布宽 2.8 米的料：约 ${t(need, 1)} 米" +
                "　轨道或杆按 ${t(p("窗宽（米）") + 0.4)} 米买"
        })

        // carpet 地毯与地垫
        add(d(
            id = "carpet",
            name = "地毯与地垫",
            desc = "按房间面积加 5% 修边",
            fields = arrayOf(
                FieldSpec.Text("长（米）", "4"),
                FieldSpec.Text("宽（米）", "3"),
            ),
        ) {
            // 4 × 3 = 12 m² plus 5% trim gives 12.6, and the perimeter reads both fields again: 14
            // m.
            val area = p("长（米）") * p("宽（米）")
            "面积 ${t(area)} 平方米　买 ${t(area * 1.05)} 平方米" +
                "　周长 ${t(2 * (p("长（米）") + p("宽（米）")))} 米（压条按这个数）"
        })

        // light-lumen 房间需要多少流明
        add(d(
            id = "light-lumen",
            name = "房间需要多少流明",
            desc = "按每平方米 100–150 流明",
            fields = arrayOf(
                FieldSpec.Text("面积（平方米）", "16"),
                FieldSpec.Text("用途（客厅 / 卧室 / 厨房 / 书房 / 卫生间）", "书房"),
            ),
        ) {
            val area = p("面积（平方米）")
            // Lumens per m² come from the room prefix, with 客厅 and any unmatched text taking the
            // 150 default; a 16 m² study is 16 × 250 = 4000 lm, which rounds up to 5 bulbs of 800.
            val perSqm = when {
                text("用途（客厅 / 卧室 / 厨房 / 书房 / 卫生间）").startsWith("卧室") -> 100.0
                text("用途（客厅 / 卧室 / 厨房 / 书房 / 卫生间）").startsWith("厨房") -> 200.0
                text("用途（客厅 / 卧室 / 厨房 / 书房 / 卫生间）").startsWith("书房") -> 250.0
                text("用途（客厅 / 卧室 / 厨房 / 书房 / 卫生间）").startsWith("卫生") -> 150.0
                else -> 150.0
            }
            val lumen = area * perSqm
            "需要约 ${t(lumen, 0)} 流明　一只 9 瓦 LED 球泡约 800 流明 → " +
                "${t(ceil(area * perSqm / 800), 0)} 只"
        })

        // wire-amp 电线载流量与线径
        add(d(
            id = "wire-amp",
            name = "电线载流量与线径",
            desc = "铜线每平方毫米约 5–8 安（穿管取低值）",
            fields = arrayOf(
                FieldSpec.Text("用电器总功率（瓦）", "3500"),
                FieldSpec.Text("电压（伏）", "220"),
                FieldSpec.Text("是否穿管暗敷（是 / 否）", "是"),
            ),
        ) {
            val power = p("用电器总功率（瓦）")
            val volt = p("电压（伏）")
            // Concealed wiring divides the current by 0.8, raising it 25%: 3500 / 220 = 15.9 A
            // becomes 19.9 A. At 5 A per mm² that is 3.98 mm², which ceil2 rounds up to 4, and the
            // breaker is 1.25 × current rounded to the nearest 5 A, 24.9 becoming 25.
            val current = power / volt / (if (text("是否穿管暗敷（是 / 否）").startsWith("是")) 0.8 else 1.0)
            "工作电流约 ${t(current, 1)} 安　按铜线每平方 5 安需 " +
                "${t(current / 5, 1)} 平方毫米 → 建议选 ${t(ceil2(current / 5))} 平方毫米（1.5 / 2.5 / 4 / 6 里取）" +
                "　配 ${t((1.25 * current / 5).roundToInt() * 5.0, 0)} 安空开"
        })

        // breaker 空开选型
        add(d(
            id = "breaker",
            name = "空开选型",
            desc = "负载电流 × 1.25 后取整",
            fields = arrayOf(
                FieldSpec.Text("回路电流（安）", "14"),
            ),
        ) {
            val current = p("回路电流（安）")
            // 1.25 × load, then the smallest standard rating at or above it: 14 A gives 17.5 and
            // 20 A; above 63 ceilStd returns the raw figure.
            val pick = ceilStd(current * 1.25)
            "建议 ${t(pick)} 安（C 型）　照明回路常用 10–16 安、插座 16–20 安、空调单独 20–25 安"
        })

        // volt-drop 线路压降
        add(d(
            id = "volt-drop",
            name = "线路压降",
            desc = "ΔU = 2 × I × ρ × L ÷ S（铜 ρ=0.0175）",
            fields = arrayOf(
                FieldSpec.Text("电流（安）", "16"),
                FieldSpec.Text("线长（米，单程）", "25"),
                FieldSpec.Text("线径（平方毫米）", "2.5"),
            ),
        ) {
            val current = p("电流（安）")
            val length = p("线长（米，单程）")
            val area = p("线径（平方毫米）")
            val rho = 0.0175
            // The factor 2 counts the return conductor: 2 × 16 × 0.0175 × 25 / 2.5 = 5.6 V, which
            // is 2.5% of the fixed 220 V and so under the 5% line.
            val drop = 2 * current * rho * length / area
            val volt = 220.0
            "压降约 ${t(drop)} 伏（${t(100 * (drop / volt))}%）　" +
                (if (drop / volt > 0.05) "超过 5%，建议加粗一档线径" else "在可接受范围内")
        })

        // radiator 暖气片片数
        add(d(
            id = "radiator",
            name = "暖气片片数",
            desc = "每片按 100–150 瓦散热",
            fields = arrayOf(
                FieldSpec.Text("房间面积（平方米）", "18"),
                FieldSpec.Text("每片散热（瓦）", "130"),
            ),
        ) {
            val area = p("房间面积（平方米）")
            // Heat demand is 100 W per m², independent of the section rating: 18 m² needs 1800 W,
            // and 1800 / 130 = 13.8 rounds up to 14 sections.
            val total = area * 100.0
            val perSheet = p("每片散热（瓦）")
            "大约需要 ${t(total)} 瓦　即 ${t(ceil(total / perSheet), 0)} 片" +
                "（顶层、北向、大窗再加 10–20%）"
        })

        // ac-size 空调匹数
        add(d(
            id = "ac-size",
            name = "空调匹数",
            desc = "每平方米 150–220 瓦制冷量",
            fields = arrayOf(
                FieldSpec.Text("面积（平方米）", "22"),
                FieldSpec.Text("朝向与顶层（一般 / 西晒或顶层）", "西晒或顶层"),
            ),
        ) {
            val area = p("面积（平方米）")
            // West sun or top floor, matched by the 西 prefix, uses 220 W per m², otherwise 170: 22
            // × 220 = 4840 W; at 2500 W per 匹 that is 1.94, above the strict 1.6 bound, so the
            // largest suggestion.
            val watt = area * (if (text("朝向与顶层（一般 / 西晒或顶层）").startsWith("西")) 220.0 else 170.0)
            "需要制冷量约 ${t(watt, 0)} 瓦　即 ${t(watt / 2500, 1)} 匹 → 建议 " +
                (if (watt / 2500 > 1.6) "大 2 匹 / 3 匹" else if (watt / 2500 > 1.1) "1.5 匹" else "1 匹")
        })

        // fan-air 新风与换气量
        add(d(
            id = "fan-air",
            name = "新风与换气量",
            desc = "每小时换气次数 × 房间体积",
            fields = arrayOf(
                FieldSpec.Text("面积（平方米）", "30"),
                FieldSpec.Text("层高（米）", "2.7"),
                FieldSpec.Text("每小时换气几次", "2"),
            ),
        ) {
            val volume = p("面积（平方米）") *
                p("层高（米）")
            val times = p("每小时换气几次")
            // Air volume × changes per hour: 30 × 2.7 × 2 = 162 m³/h, and 186 with the 15% margin.
            val flow = volume * times
            "需要风量约 ${t(flow, 0)} 立方米/小时　选机器按 ${t(flow * 1.15, 0)} 留余量"
        })

        // dehumid 除湿机选型
        add(d(
            id = "dehumid",
            name = "除湿机选型",
            desc = "按面积与潮湿程度",
            fields = arrayOf(
                FieldSpec.Text("面积（平方米）", "40"),
                FieldSpec.Text("潮湿程度（一般 / 地下室回南天）", "地下室回南天"),
            ),
        ) {
            val area = p("面积（平方米）")
            val perSqm = if (text("潮湿程度（一般 / 地下室回南天）").startsWith("地下")) 0.35 else 0.25
            // The basement prefix uses 0.35 L per m² per day, otherwise 0.25: 40 m² gives 14
            // L/day, and a 3 L tank fills every 3 / 14 × 24 ≈ 5.1 h.
            val dailyL = area * perSqm
            "建议日除湿量 ${t(dailyL, 1)} 升/天以上的机型　水箱 3 升的话约每 ${t(3 / dailyL * 24, 1)} 小时要倒一次"
        })

        // soil 配土体积
        add(d(
            id = "soil",
            name = "配土体积",
            desc = "长宽高相乘换算成升",
            fields = arrayOf(
                FieldSpec.Text("花槽长（厘米）", "80"),
                FieldSpec.Text("宽（厘米）", "30"),
                FieldSpec.Text("土深（厘米）", "25"),
            ),
        ) {
            // Cubic centimetres over 1000 give litres: 80 × 30 × 25 = 60 L, 1.2 bags of 50 L, and
            // the peat share is 80% of that.
            val liter = p("花槽长（厘米）") *
                p("宽（厘米）") *
                p("土深（厘米）") / 1000
            "需要土约 ${t(liter, 1)} 升　合 ${t(liter / 50, 1)} 袋（50 升装）" +
                "　再掺 20% 珍珠岩的话泥炭只要 ${t(0.8 * liter, 1)} 升"
        })

        // pot-volume 花盆能装多少土
        add(d(
            id = "pot-volume",
            name = "花盆能装多少土",
            desc = "圆台近似",
            fields = arrayOf(
                FieldSpec.Text("盆口直径（厘米）", "30"),
                FieldSpec.Text("盆底直径（厘米）", "20"),
                FieldSpec.Text("盆高（厘米）", "25"),
            ),
        ) {
            val rTop = p("盆口直径（厘米）") / 2
            val rBot = p("盆底直径（厘米）") / 2
            val h = p("盆高（厘米）")
            // Frustum volume πh/3 (R² + Rr + r²) in cm³, then litres: R 15, r 10 and h 25 give
            // about 12.4 L, and the fill estimate is 90% of that.
            val liter = PI * h / 3 * (rTop * rTop + rTop * rBot + rBot * rBot) / 1000
            "约 ${t(liter, 1)} 升　实际装土留 2 厘米沿口，约 ${t(liter * 0.9, 1)} 升"
        })

        // lawn-seed 草坪播种量
        add(d(
            id = "lawn-seed",
            name = "草坪播种量",
            desc = "每平米 15–25 克",
            fields = arrayOf(
                FieldSpec.Text("面积（平方米）", "60"),
                FieldSpec.Text("每平米用种（克）", "20"),
            ),
        ) {
            val area = p("面积（平方米）")
            // Grams per m² × area, over 1000 for kilograms: 60 × 20 / 1000 = 1.2 kg.
            val perSqm = p("每平米用种（克）")
            "需要种子约 ${t(area * perSqm / 1000, 2)} 公斤　分两遍撒、方向垂直，覆盖更匀"
        })

        // mulch 覆盖物用量
        add(d(
            id = "mulch",
            name = "覆盖物用量",
            desc = "按面积 × 厚度",
            fields = arrayOf(
                FieldSpec.Text("面积（平方米）", "20"),
                FieldSpec.Text("铺多厚（厘米）", "5"),
            ),
        ) {
            val area = p("面积（平方米）")
            val thick = p("铺多厚（厘米）")
            // Thickness in cm / 100 is metres, × area gives m³ and × 1000 litres: 20 × 0.05 = 1
            // m³, 1000 L, 20 bags.
            val liter = area * thick / 100 * 1000
            "约 ${t(liter, 0)} 升　合 ${t(liter / 50, 1)} 袋（50 升）"
        })

        // water-bill-garden 浇一桶水多少升
        add(d(
            id = "water-bill-garden",
            name = "浇一桶水多少升",
            desc = "常见容器对照",
            fields = arrayOf(
                FieldSpec.Text("打算浇多少桶", "6"),
                FieldSpec.Text("一桶多少升", "10"),
            ),
        ) {
            // 6 × 10 = 60 L; coverage divides by 200 L, the water held by 1 m² of soil 20 cm deep.
            val liter = p("打算浇多少桶") * p("一桶多少升")
            "${t(liter)} 升　浇 20 厘米深的 1 平方米土，能覆盖约 ${t(liter / 200, 1)}" +
                " 平方米（大数说明还得摊开浇）"
        })

        // fertilizer 施肥换算
        add(d(
            id = "fertilizer",
            name = "施肥换算",
            desc = "每平米克数 → 总量",
            fields = arrayOf(
                FieldSpec.Text("面积（平方米）", "12"),
                FieldSpec.Text("每平米建议（克）", "30"),
            ),
        ) {
            val area = p("面积（平方米）")
            val perSqm = p("每平米建议（克）")
            // 12 × 30 = 360 g per application, so a 500 g tub lasts 500 / 360 ≈ 1.4 applications,
            // and in 10 L it is 36 g/L.
            val total = area * perSqm
            "一次约 ${t(total)} 克　一罐 500 克能用 ${t(500 / total, 1)} 次" +
                "　溶进 10 升水的话浓度约 ${t(total / 10, 1)} 克/升"
        })

        // hydro 水培营养液
        add(d(
            id = "hydro",
            name = "水培营养液",
            desc = "A/B 各 5 毫升/升",
            fields = arrayOf(
                FieldSpec.Text("水箱多少升", "18"),
            ),
        ) {
            val liter = p("水箱多少升")
            // A and B each get 5 ml per litre, so an 18 L tank takes 90 ml of each.
            val ml = 5.0
            "A 液 ${t(liter * ml)} 毫升、B 液 ${t(p("水箱多少升") * ml)} 毫升" +
                "　先各加水稀释再合并，直接倒原液会沉淀失效"
        })

        // tire-size 轮胎尺寸对比
        add(d(
            id = "tire-size",
            name = "轮胎尺寸对比",
            desc = "扁平比与直径换算",
            fields = arrayOf(
                FieldSpec.Text("原胎宽（毫米）", "205"),
                FieldSpec.Text("原扁平比（%）", "55"),
                FieldSpec.Text("原轮毂（英寸）", "16"),
                FieldSpec.Text("新胎宽（毫米）", "215"),
                FieldSpec.Text("新扁平比（%）", "50"),
                FieldSpec.Text("新轮毂（英寸）", "17"),
            ),
        ) {
            // 外径（毫米）= 轮毂直径 + 两倍胎壁高
            fun od(w: Double, r: Double, rim: Double): Double = 25.4 * rim + 2 * w * r / 100

            val oldD = od(
                p("原胎宽（毫米）"),
                p("原扁平比（%）"),
                p("原轮毂（英寸）"),
            )
            val newD = od(
                p("新胎宽（毫米）"),
                p("新扁平比（%）"),
                p("新轮毂（英寸）"),
            )
            // Outer diameters for the defaults are 406.4 + 225.5 = 631.9 mm and 431.8 + 215 =
            // 646.8 mm, about +2.36%; the 3% test takes the absolute value, so a smaller tyre is
            // judged the same way.
            val diff = (newD - oldD) / oldD * 100
            "原外径 ${t(oldD)} 毫米　新外径 ${t(newD)} 毫米　相差 ${t(diff)}%　" +
                (if (absPct(diff) > 3) "超过 3%，时速表和里程会偏，建议换回接近的规格" else "在 3% 以内，属常见升级范围")
        })

        // tire-pressure 胎压换算与参考
        add(d(
            id = "tire-pressure",
            name = "胎压换算与参考",
            desc = "bar / psi / kPa",
            fields = arrayOf(
                FieldSpec.Text("胎压（bar）", "2.3"),
            ),
        ) {
            // 1 bar is 14.5038 psi, 100 kPa and 1.0197 kgf/cm², so 2.3 bar is about 33.4 psi.
            val bar = p("胎压（bar）")
            "${t(bar * 14.5038, 1)} psi　${t(bar * 100, 0)} kPa　" +
                "${t(bar * 1.0197, 2)} kgf/cm²　冷胎测才准，跑完高速会高 0.2–0.3"
        })

        // brake-dist 刹车距离估算
        add(d(
            id = "brake-dist",
            name = "刹车距离估算",
            desc = "反应 1 秒 + 匀减速",
            fields = arrayOf(
                FieldSpec.Text("车速（公里每小时）", "100"),
                FieldSpec.Text("路面附着系数（干 0.8 / 湿 0.5 / 冰 0.15）", "0.8"),
            ),
        ) {
            // km/h over 3.6 gives m/s; the reaction distance is one second at that speed.
            val v = p("车速（公里每小时）") / 3.6
            val miu = p("路面附着系数（干 0.8 / 湿 0.5 / 冰 0.15）")
            val reaction = v * 1.0
            // Braking distance is v² / (2μg) with 2g taken as 19.6: 100 km/h is 27.78 m/s, so
            // 771.6 / 15.68 ≈ 49.2 m, plus 27.8 m reaction, about 77 m.
            val brake = v * v / (miu * 19.6)
            "反应距离 ${t(reaction)} 米　制动距离 ${t(brake)} 米　" +
                "合计约 ${t(reaction + brake)} 米"
        })

        // fuel-per-km 开车每公里油费
        add(d(
            id = "fuel-per-km",
            name = "开车每公里油费",
            desc = "油耗 × 油价 ÷ 100",
            fields = arrayOf(
                FieldSpec.Text("百公里油耗（升）", "8.2"),
                FieldSpec.Text("油价（元/升）", "7.85"),
            ),
        ) {
            // Cost per 100 km is 8.2 × 7.85 = 64.37, so 0.64 per km and about 9656 for 15,000 km.
            val per100 = p("百公里油耗（升）") *
                p("油价（元/升）")
            "每公里 ${t(per100 / 100, 2)} 元　一年 15000 公里约 ${t(p("百公里油耗（升）") * p("油价（元/升）") / 100 * 15000, 0)} 元"
        })

        // trip-cost 自驾分摊
        add(d(
            id = "trip-cost",
            name = "自驾分摊",
            desc = "油费 + 过路 + 停车按人分",
            fields = arrayOf(
                FieldSpec.Text("里程（公里）", "420"),
                FieldSpec.Text("百公里油耗（升）", "7.5"),
                FieldSpec.Text("油价（元/升）", "7.8"),
                FieldSpec.Text("过路费（元）", "180"),
                FieldSpec.Text("几个人分", "4"),
            ),
        ) {
            // Fuel is km / 100 × l/100 km × price: 4.2 × 7.5 × 7.8 = 245.7, plus 180 tolls gives
            // 425.7, about 106.43 each for four.
            val fuel = p("里程（公里）") / 100 *
                p("百公里油耗（升）") *
                p("油价（元/升）")
            val total = p("过路费（元）") + fuel
            "油费 ${t(fuel)} 元　合计 ${t(total)} 元　每人 ${t(total / p("几个人分"))} 元"
        })

        // charge-time 充电时间
        add(d(
            id = "charge-time",
            name = "充电时间",
            desc = "剩余容量 ÷ 功率",
            fields = arrayOf(
                FieldSpec.Text("电池容量（度）", "60"),
                FieldSpec.Text("当前电量（%）", "20"),
                FieldSpec.Text("充电功率（千瓦）", "7"),
            ),
        ) {
            // Energy to add is capacity × (1 − charge / 100): 60 × 0.8 = 48 kWh, and 48 / 7 ≈ 6.86
            // h.
            val need = p("电池容量（度）") *
                (1 - p("当前电量（%）") / 100)
            "要补 ${t(need)} 度　约 ${t(need / p("充电功率（千瓦）"))} 小时（80% 以后会降速，实际再多加 20%）"
        })

        // oil-change 机油用量
        add(d(
            id = "oil-change",
            name = "机油用量",
            desc = "按排量与机型给参考",
            fields = arrayOf(
                FieldSpec.Text("发动机几缸", "4"),
                FieldSpec.Text("排量（升）", "2.0"),
            ),
        ) {
            // The volume is 0.9 L per litre of displacement plus 1.5: 2.0 L gives 3.3 L, and ceil
            // makes the bottle size 4 L.
            val liter = 0.9 * p("排量（升）") + 1.5
            "常见加注量约 ${t(liter, 1)} 升　买 ${t(ceil(liter), 0)} 升装，剩下的别倒回瓶里"
        })

        // wiper-size 雨刮尺寸
        add(d(
            id = "wiper-size",
            name = "雨刮尺寸",
            desc = "按车型常见配对给参考",
            fields = arrayOf(
                FieldSpec.Text("主驾长度（毫米）", "650"),
                FieldSpec.Text("副驾长度（毫米）", "400"),
            ),
        ) {
            "主驾约 ${t(p("主驾长度（毫米）") / 25.4, 0)} 英寸　副驾约 ${t(p("副驾长度（毫米）") / 25.4, 0)} 英寸　买的时候按英寸对，接口还要看是 U 型还是专用"
        })

        // bulb 车灯灯泡型号对照
        add(d(
            id = "bulb",
            name = "车灯灯泡型号对照",
            desc = "常见型号与功率",
            fields = arrayOf(
                FieldSpec.Text("型号（H1 / H4 / H7 / 9005 / 9006 / D1S）", "H7"),
            ),
        ) {
            // Prefixes are tested in order and anything unmatched gets the xenon note; since the
            // check is startsWith, text such as H11 also takes the H1 branch.
            val note = when {
                text("型号（H1 / H4 / H7 / 9005 / 9006 / D1S）").startsWith("H1") -> "H1：单丝，常见 55 瓦，远光/雾灯多"
                text("型号（H1 / H4 / H7 / 9005 / 9006 / D1S）").startsWith("H4") -> "H4：远近一体双丝，60/55 瓦"
                text("型号（H1 / H4 / H7 / 9005 / 9006 / D1S）").startsWith("H7") -> "H7：单丝 55 瓦，近光常见"
                text("型号（H1 / H4 / H7 / 9005 / 9006 / D1S）").startsWith("9005") -> "9005（HB3）：60 瓦，多为远光"
                text("型号（H1 / H4 / H7 / 9005 / 9006 / D1S）").startsWith("9006") -> "9006（HB4）：55 瓦，多为近光"
                else -> "D1S/D3S：氙气灯泡，配安定器，不能直接换 LED"
            }
            "$note　换 LED 要看有没有解码，不然仪表会报灯故障"
        })

        // boot-vol 后备箱容积
        add(d(
            id = "boot-vol",
            name = "后备箱容积",
            desc = "长宽高换算成升",
            fields = arrayOf(
                FieldSpec.Text("内长（厘米）", "100"),
                FieldSpec.Text("内宽（厘米）", "105"),
                FieldSpec.Text("内高（厘米）", "50"),
            ),
        ) {
            // 100 × 105 × 50 / 1000 = 525 L, about 3.3 cases of 160 L.
            val liter = p("内长（厘米）") *
                p("内宽（厘米）") *
                p("内高（厘米）") / 1000
            "约 ${t(liter, 0)} 升　能放 24 寸箱（约 160 升）${t(liter / 160, 1)} 个（实际受轮拱影响）"
        })

        // flight-time 飞行时间估算
        add(d(
            id = "flight-time",
            name = "飞行时间估算",
            desc = "直线距离 ÷ 巡航速度 + 地面时间",
            fields = arrayOf(
                FieldSpec.Text("两地直线距离（公里）", "1800"),
                FieldSpec.Text("巡航速度（公里每小时）", "820"),
            ),
        ) {
            // 1800 / 820 ≈ 2.2 h in the air, with a fixed 1.2 h added for taxi, take-off and
            // landing.
            val hours = p("两地直线距离（公里）") /
                p("巡航速度（公里每小时）")
            "空中约 ${t(hours, 2)} 小时　加滑行与起降约 ${t(hours + 1.2, 1)} 小时"
        })

        // distance-two 两点经纬度距离
        add(d(
            id = "distance-two",
            name = "两点经纬度距离",
            desc = "哈弗辛公式",
            fields = arrayOf(
                FieldSpec.Text("A 纬度", "31.23"),
                FieldSpec.Text("A 经度", "121.47"),
                FieldSpec.Text("B 纬度", "39.90"),
                FieldSpec.Text("B 经度", "116.40"),
            ),
        ) {
            val f1 = Math.toRadians(p("A 纬度"))
            val f2 = Math.toRadians(p("B 纬度"))
            val dLam = Math.toRadians(p("B 经度") - p("A 经度"))
            val dPhi = f2 - f1
            // Haversine term a = sin²(Δφ/2) + cos φ1 · cos φ2 · sin²(Δλ/2); the distance is
            // diameter × asin(√a), the same as 2R · asin(√a).
            val a = sin(dPhi / 2).pow(2) + cosOf(f1) * cosOf(f2) * sin(dLam / 2).pow(2)
            // 12742 为地球直径（公里）
            "直线距离约 ${t(12742 * asin(sqrt(a)), 1)} 公里"
        })

        // timezone 时区换算
        add(d(
            id = "timezone",
            name = "时区换算",
            desc = "两个 UTC 偏移之间换算",
            fields = arrayOf(
                FieldSpec.Text("当地时间（如 21:30）", "21:30"),
                FieldSpec.Text("当地 UTC 偏移（小时）", "8"),
                FieldSpec.Text("目标 UTC 偏移（小时）", "-5"),
            ),
        ) {
            val minutes = clockToMin(text("当地时间（如 21:30）"))
            // The offset difference in hours × 60 shifts the time: 21:30 is 1290, and going from
            // +8 to −5 subtracts 780, giving 510, which is 8:30.
            val result = minutes + (p("目标 UTC 偏移（小时）") -
                p("当地 UTC 偏移（小时）")) * 60
            // A result below 0 or at 1440 and above lies on the previous or next day; fmtFromMin
            // wraps it into the day either way.
            val crossDay = if (result < 0 || result >= 1440) "（注意跨天）" else ""
            "目标地时间 ${fmtFromMin(result)} $crossDay"
        })

        // luggage 行李体积与限重
        add(d(
            id = "luggage",
            name = "行李体积与限重",
            desc = "三边之和与升",
            fields = arrayOf(
                FieldSpec.Text("长（厘米）", "56"),
                FieldSpec.Text("宽（厘米）", "36"),
                FieldSpec.Text("高（厘米）", "23"),
                FieldSpec.Text("称重（公斤）", "7.5"),
            ),
        ) {
            // The sides sum to 56 + 36 + 23 = 115 and the volume is about 46.4 L; the carry-on
            // text needs both the sum at most 115 and weight at most 7, so the default 7.5 kg
            // fails.
            val sum = p("长（厘米）") +
                p("宽（厘米）") +
                p("高（厘米）")
            val liter = p("长（厘米）") *
                p("宽（厘米）") *
                p("高（厘米）") / 1000
            "三边之和 ${t(sum, 0)} 厘米　体积 ${t(liter, 0)} 升　" +
                (if (sum <= 115 && p("称重（公斤）") <= 7) "符合多数航司 20 寸登机箱口径" else "超过常见随身行李口径，需托运")
        })

        // slope 坡度与角度
        add(d(
            id = "slope",
            name = "坡度与角度",
            desc = "升高 ÷ 水平距离",
            fields = arrayOf(
                FieldSpec.Text("水平距离（米）", "100"),
                FieldSpec.Text("升高（米）", "12"),
            ),
        ) {
            // Rise over run, 12 / 100, is 12%, and atan gives about 6.8°; the 0.15 and 0.08
            // thresholds are strict.
            val ratio = p("升高（米）") / p("水平距离（米）")
            val degree = Math.toDegrees(atan(ratio))
            "坡度 ${t(ratio * 100, 1)}%　角度 ${t(degree, 1)}°　" +
                (if (ratio > 0.15) "已经很陡，走路要慢" else if (ratio > 0.08) "爬坡明显" else "平缓")
        })

        // altitude 海拔与气压/沸点
        add(d(
            id = "altitude",
            name = "海拔与气压/沸点",
            desc = "标准大气近似",
            fields = arrayOf(
                FieldSpec.Text("海拔（米）", "1800"),
            ),
        ) {
            val h = p("海拔（米）")
            // Standard-atmosphere barometric formula: 1800 m gives about 815 hPa.
            val pressure = (1 - 0.0000225577 * h).pow(5.25588) * 1013.25
            // The boiling point drops 1 °C per 300 m from 99.6, so 1800 m gives 93.6 °C.
            val boil = 99.6 - h / 300
            "气压约 ${t(pressure)} 百帕　水的沸点约 ${t(boil)}℃　煮饭要多放水多煮一会儿"
        })

        // taxi-vs-metro 打车还是地铁
        add(d(
            id = "taxi-vs-metro",
            name = "打车还是地铁",
            desc = "时间 + 花费对比",
            fields = arrayOf(
                FieldSpec.Text("距离（公里）", "12"),
                FieldSpec.Text("打车预估（元）", "45"),
                FieldSpec.Text("打车门到门（分钟）", "38"),
                FieldSpec.Text("地铁票价（元）", "5"),
                FieldSpec.Text("地铁门到门（分钟）", "46"),
            ),
        ) {
            // Each option is priced per minute of door-to-door time: 45 / 38 ≈ 1.18 and 5 / 46 ≈
            // 0.11.
            val taxiPerMin = p("打车预估（元）") / p("打车门到门（分钟）")
            val metroPerMin = p("地铁票价（元）") / p("地铁门到门（分钟）")
            // The taxi text appears only when the taxi is strictly faster; equal times take the
            // metro text.
            val better = if (p("打车门到门（分钟）") < p("地铁门到门（分钟）"))
                "打车快 ${t(p("地铁门到门（分钟）") - p("打车门到门（分钟）"))} 分钟，多花 ${t(p("打车预估（元）") - p("地铁票价（元）"))} 元"
            else "地铁更快"
            "打车每分钟 ${t(taxiPerMin, 2)} 元　地铁每分钟 ${t(metroPerMin, 2)} 元　$better"
        })

        // walk-time 步行与骑行时间
        add(d(
            id = "walk-time",
            name = "步行与骑行时间",
            desc = "步行 5 km/h、骑行 15 km/h",
            fields = arrayOf(
                FieldSpec.Text("距离（公里）", "2.4"),
            ),
        ) {
            // Minutes = km / speed × 60: 2.4 km is 28.8 min on foot, 9.6 by bike and 18 running.
            val km = p("距离（公里）")
            "步行约 ${t(km / 5 * 60)} 分钟　骑行约 ${t(km / 15 * 60)} 分钟　跑步（8 km/h）约 ${t(km / 8 * 60)} 分钟"
        })

        // train-seat 高铁选座
        add(d(
            id = "train-seat",
            name = "高铁选座",
            desc = "按车次里程与席别给参考",
            fields = arrayOf(
                FieldSpec.Text("座位号（如 12F）", "12F"),
            ),
        ) {
            // Trimming and upper-casing let 12f be read like 12F, and only the final character
            // decides.
            val seat = text("座位号（如 12F）").trim().uppercase()
            // An empty entry has no last character and aborts.
            val letter = seat.lastOrNull() ?: error("填一个座位号，比如 12F")
            // A and F are window seats, C and D aisle seats and B the middle seat; any other
            // letter gets the general note.
            val note = when (letter) {
                'A', 'F' -> "$seat 是靠窗（A/F 靠窗）"
                'C', 'D' -> "$seat 是靠过道（C/D 靠过道）"
                'B' -> "$seat 在三人座中间"
                else -> "$seat 按常见排布，A/F 靠窗、C/D 靠过道"
            }
            note
        })

        // power-bank 充电宝能充几次
        add(d(
            id = "power-bank",
            name = "充电宝能充几次",
            desc = "按容量与转换率 65%",
            fields = arrayOf(
                FieldSpec.Text("充电宝容量（毫安时）", "20000"),
                FieldSpec.Text("手机电池（毫安时）", "4500"),
            ),
        ) {
            // 65% of rated capacity counts as usable: 20,000 becomes 13,000 mAh, and 13,000 / 4500
            // ≈ 2.9 charges.
            val usable = p("充电宝容量（毫安时）") * 0.65
            val times = usable / p("手机电池（毫安时）")
            "实际能输出约 ${t(usable)} 毫安时（升压与发热损耗）　大约充 ${t(times, 1)} 次" +
                "　20000 毫安时属可带上飞机的范围（≤100Wh）"
        })

        // detergent 洗衣液用量
        add(d(
            id = "detergent",
            name = "洗衣液用量",
            desc = "按水量 1:200 稀释",
            fields = arrayOf(
                FieldSpec.Text("洗衣机多少升水", "50"),
                FieldSpec.Text("稀释倍数", "200"),
            ),
        ) {
            // Litres become millilitres and are divided by the ratio: 50 L at 1:200 needs 250 ml.
            val ml = p("洗衣机多少升水") * 1000 /
                p("稀释倍数")
            "约 ${t(ml)} 毫升　脏得多可以加到 1:150，别乱加多，漂不干净反而留痕"
        })

        // bleach 84 消毒液稀释
        add(d(
            id = "bleach",
            name = "84 消毒液稀释",
            desc = "按 1:100 与 1:50 两档",
            fields = arrayOf(
                FieldSpec.Text("要配多少升", "2"),
                FieldSpec.Text("稀释倍数（100 表示 1:100）", "100"),
            ),
        ) {
            // The ratio is concentrate to total volume: 2 L is 2000 ml, of which 2000 / 100 = 20
            // ml is concentrate and 1980 ml water.
            val total = p("要配多少升") * 1000
            val raw = total / p("稀释倍数（100 表示 1:100）")
            "需要原液 ${t(raw)} 毫升　水 ${t(total - raw, 0)} 毫升　别和洁厕灵混用，会出氯气"
        })

        // room-volume 房间体积与空气
        add(d(
            id = "room-volume",
            name = "房间体积与空气",
            desc = "长宽高",
            fields = arrayOf(
                FieldSpec.Text("长（米）", "4.5"),
                FieldSpec.Text("宽（米）", "3.6"),
                FieldSpec.Text("高（米）", "2.7"),
            ),
        ) {
            // 4.5 × 3.6 × 2.7 = 43.74 m³; at 1.2 kg per m³ the air weighs about 52.5 kg, and two
            // changes per hour need 87.48 m³/h.
            val volume = p("长（米）") *
                p("宽（米）") *
                p("高（米）")
            "体积 ${t(volume)} 立方米　空气约 ${t(volume * 1.2, 1)} 公斤　通风换一遍按 2 次/小时算需 ${t(2 * volume)} 立方米/小时的风量"
        })

        // fragrance 香薰/酒精喷雾浓度
        add(d(
            id = "fragrance",
            name = "香薰/酒精喷雾浓度",
            desc = "从 95% 降到 75%",
            fields = arrayOf(
                FieldSpec.Text("要配多少毫升", "500"),
                FieldSpec.Text("原液浓度（%）", "95"),
                FieldSpec.Text("目标浓度（%）", "75"),
            ),
        ) {
            val original = p("要配多少毫升")
            // Concentration × volume is kept equal, C1·V1 = C2·V2: 75 × 500 / 95 ≈ 394.7 ml of 95%
            // stock, topped up with about 105.3 ml water.
            val raw = p("目标浓度（%）") * original /
                p("原液浓度（%）")
            "取原液 ${t(raw, 1)} 毫升，加水到 ${t(original)} 毫升" +
                "（约加水 ${t(original - raw, 1)} 毫升）"
        })

        // fish-tank 鱼缸水量与换水
        add(d(
            id = "fish-tank",
            name = "鱼缸水量与换水",
            desc = "长宽高换算升",
            fields = arrayOf(
                FieldSpec.Text("长（厘米）", "80"),
                FieldSpec.Text("宽（厘米）", "35"),
                FieldSpec.Text("高（厘米）", "40"),
                FieldSpec.Text("每次换水比例（%）", "25"),
            ),
        ) {
            // Glass size goes to litres with a 0.9 fill factor: 80 × 35 × 40 = 112,000 cm³, so
            // 100.8 L, and a 25% change is 25.2 L.
            val liter = p("长（厘米）") *
                p("宽（厘米）") *
                p("高（厘米）") * 0.9 / 1000
            "实际水约 ${t(liter, 1)} 升　每次换 ${t(p("每次换水比例（%）") * liter / 100, 1)} 升" +
                "　新水要晾过或加除氯剂，温差控制在 2℃ 内"
        })

        // dog-food 狗粮每日量
        add(d(
            id = "dog-food",
            name = "狗粮每日量",
            desc = "按体重与能量需求",
            fields = arrayOf(
                FieldSpec.Text("体重（公斤）", "12"),
                FieldSpec.Text("活动量（低 / 中 / 高）", "中"),
                FieldSpec.Text("狗粮每 100 克热量（千卡）", "360"),
            ),
        ) {
            val w = p("体重（公斤）")
            // Resting energy is 70 × kg^0.75: 12 kg gives about 451 kcal.
            val rer = 70 * w.pow(0.75)
            val factor = when {
                text("活动量（低 / 中 / 高）").startsWith("低") -> 1.4
                text("活动量（低 / 中 / 高）").startsWith("高") -> 2.0
                else -> 1.6
            }
            // The activity factor is 1.4, 2.0 or, for 中 and unmatched text, 1.6: 451.3 × 1.6 ≈ 722
            // kcal, and at 360 kcal per 100 g about 200.6 g a day.
            val mer = rer * factor
            val daily = mer / p("狗粮每 100 克热量（千卡）") * 100
            "每天约需 ${t(mer)} 千卡　折合狗粮 ${t(daily)} 克　分两顿，每顿约 ${t(daily / 2)} 克"
        })

        // cat-litter 猫砂用量
        add(d(
            id = "cat-litter",
            name = "猫砂用量",
            desc = "按猫数与盆深",
            fields = arrayOf(
                FieldSpec.Text("几只猫", "2"),
                FieldSpec.Text("盆底面积（平方厘米）", "1800"),
                FieldSpec.Text("铺多厚（厘米）", "7"),
            ),
        ) {
            // cm² × cm / 1000 gives litres per tray, times the number of cats: 1800 × 7 / 1000 × 2
            // = 25.2 L; the days figure spreads that over 14 days, so a 6 L bag lasts about 3.3
            // days.
            val liter = p("盆底面积（平方厘米）") *
                p("铺多厚（厘米）") / 1000 *
                p("几只猫")
            "一次约 ${t(liter, 1)} 升　一袋 6 升能用约 ${t(6 / (liter / 14), 1)} 天（按两周整体换一次算）"
        })

        // aquarium-light 水草灯功率
        add(d(
            id = "aquarium-light",
            name = "水草灯功率",
            desc = "每升 0.5–1 瓦 LED",
            fields = arrayOf(
                FieldSpec.Text("水体（升）", "80"),
                FieldSpec.Text("草缸等级（低光 / 一般 / 高光）", "一般"),
            ),
        ) {
            // Watts per litre come from the tank-grade prefix, with 一般 and any unmatched text at
            // 0.65, so 80 L needs 52 W.
            val perL = when {
                text("草缸等级（低光 / 一般 / 高光）").startsWith("低") -> 0.4
                text("草缸等级（低光 / 一般 / 高光）").startsWith("高") -> 1.0
                else -> 0.65
            }
            val watt = p("水体（升）") * perL
            "需要约 ${t(watt)} 瓦 LED　每天照 6–8 小时，一次别开太久会长藻"
        })

        // clean-ratio 清洁剂浓缩比
        add(d(
            id = "clean-ratio",
            name = "清洁剂浓缩比",
            desc = "从浓缩倍数算用量",
            fields = arrayOf(
                FieldSpec.Text("要配多少升", "5"),
                FieldSpec.Text("建议稀释倍数", "50"),
            ),
        ) {
            // 5 L is 5000 ml, and 5000 / 50 = 100 ml of concentrate; the second figure is the same
            // amount in litres, 0.1.
            val raw = p("要配多少升") * 1000 /
                p("建议稀释倍数")
            "需要原液 ${t(raw)} 毫升　一桶 5 升配 ${t(p("要配多少升") * 1000 / p("建议稀释倍数") / 1000, 2)} 升原液，别凭手感倒"
        })

        // trash-bag 垃圾袋尺寸
        add(d(
            id = "trash-bag",
            name = "垃圾袋尺寸",
            desc = "按桶周长与高度",
            fields = arrayOf(
                FieldSpec.Text("桶口周长（厘米）", "180"),
                FieldSpec.Text("桶高（厘米）", "50"),
            ),
        ) {
            // Half the rim circumference is the flat bag width, plus 5 cm gives 95 for 180; the
            // length adds the height, that half again and 10 cm: 50 + 90 + 10 = 150.
            val width = p("桶口周长（厘米）") / 2 + 5
            val length = p("桶高（厘米）") +
                p("桶口周长（厘米）") / 2 + 10
            "袋宽要 ≥ ${t(width)} 厘米　袋长要 ≥ ${t(length)} 厘米（含打结余量）"
        })

        // moving-box 搬家纸箱数
        add(d(
            id = "moving-box",
            name = "搬家纸箱数",
            desc = "按面积与杂物量估",
            fields = arrayOf(
                FieldSpec.Text("住房面积（平方米）", "80"),
                FieldSpec.Text("几口人", "3"),
            ),
        ) {
            val area = p("住房面积（平方米）")
            // 0.35 boxes per m² plus 3 per person: 80 m² and 3 people give 28 + 9 = 37 boxes, and
            // 0.15 × 37 more small boxes for heavy items.
            val count = area * 0.35 + p("几口人") * 3
            "大约 ${t(ceil(count), 0)} 个中号箱（60×40×40）　再备 ${t(0.15 * count, 0)} 个重物小箱"
        })

        // shelf-load 搁板承重
        add(d(
            id = "shelf-load",
            name = "搁板承重",
            desc = "按跨度与板厚给参考",
            fields = arrayOf(
                FieldSpec.Text("跨度（毫米）", "900"),
                FieldSpec.Text("板厚（毫米）", "18"),
                FieldSpec.Text("打算放多重（公斤）", "25"),
            ),
        ) {
            val span = p("跨度（毫米）")
            val thick = p("板厚（毫米）")
            val weight = p("打算放多重（公斤）")
            // Warns only when both limits are exceeded on a board thinner than 25 mm: span over 800
            // mm and load over 20 kg.
            val risky = span > 800 && weight > 20 && thick < 25
            "跨度 ${t(span)} 毫米、${t(thick)} 毫米颗粒板放 ${t(weight)} 公斤　" +
                (if (risky) "这个组合中间会塌腰，建议加中间支撑或换 25 毫米板" else "跨度与载重还算匹配") +
                "　书和文件比衣服重得多，按重的那头算"
        })

        // drill-bit 膨胀螺丝配钻头
        add(d(
            id = "drill-bit",
            name = "膨胀螺丝配钻头",
            desc = "塑料胀管与钻头同径",
            fields = arrayOf(
                FieldSpec.Text("螺丝规格（毫米）", "8"),
            ),
        ) {
            // The same figure is printed for both the screw and the bit.
            val size = p("螺丝规格（毫米）")
            "${t(size)} 毫米自攻螺丝配 ${t(size)} 毫米钻头（胀管外径）　瓷砖先低速打穿釉面再换冲击，避免崩瓷"
        })

        // screw-qty 家具安装螺丝数
        add(d(
            id = "screw-qty",
            name = "家具安装螺丝数",
            desc = "按板材与接口估",
            fields = arrayOf(
                FieldSpec.Text("要装几件柜体", "3"),
                FieldSpec.Text("每件大约几个接口", "12"),
            ),
        ) {
            // Two fasteners per joint: 3 × 12 × 2 = 72.
            val n = p("要装几件柜体") *
                p("每件大约几个接口") * 2
            "大约 ${t(n, 0)} 颗（三合一偏心轮 + 螺杆各一套）　再备 10% 余量，装坏了能补"
        })

        // nail-screw-weight 五金重量
        add(d(
            id = "nail-screw-weight",
            name = "五金重量",
            desc = "按数量估重",
            fields = arrayOf(
                FieldSpec.Text("自攻螺丝多少颗", "500"),
                FieldSpec.Text("规格（毫米）", "4"),
            ),
        ) {
            // Weight uses a fixed 2.5 g per screw: 500 screws come to 1.25 kg.
            val perScrew = 2.5
            val gram = p("自攻螺丝多少颗") * perScrew
            "每颗 4×40 自攻约 2.5 克 → 共约 ${t(gram / 1000, 2)} 公斤　寄快递按这个重量加包装"
        })
    }
}
