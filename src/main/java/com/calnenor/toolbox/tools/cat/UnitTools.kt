/*
 * Builds the catalogue of unit-conversion tools as a list of descriptors, one per quantity. Most
 * tools go through cut. Each unit in a table carries a multiplier to a shared base unit, so a
 * value is first turned into base units with the source factor and then out again with every
 * unit's factor. A negative factor marks a reciprocal unit, and toBase and fromBase handle it on
 * both legs. Temperature needs offsets, so temp routes it through Celsius instead. Every result is
 * printed through fmt at ten significant digits, and list is filled once, in add order, when the
 * object initializes.
 */
package com.calnenor.toolbox.tools.cat

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.textTool
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs
import kotlin.math.pow

/**
 * 单位换算。每个单位存"值与基准值的乘数"，先换到基准单位，再转目标单位。
 * 温度不是线性乘数，单独写。
 */
object UnitTools {

    /** 温度单独处理（摄氏/华氏/开尔文/兰氏互转） */
    private fun temp(id: String, title: String, summary: String) = textTool(
        id = id, title = title, category = Category.CALC, summary = summary,
        keywords = listOf("温度", "换算", "摄氏", "华氏"),
        fields = arrayOf(
            FieldSpec.Text("数值", "25", "只填数字"),
            FieldSpec.Choice("从", TEMPS), FieldSpec.Choice("到", TEMPS),
        ),
        button = "换算"
    ) {
        // Because NaN is passed as the fallback, an entry that yields no number comes back as NaN
        // and is caught by the check below.
        val v = num("数值", Double.NaN)
        // Stops the tool with this message before any arithmetic, so NaN never reaches the output.
        if (v.isNaN()) error("数值那栏没填数字")
        // Normalises the input to Celsius by matching the chosen text against TEMPS by position.
        // Any text that matches none of the three, including the Celsius option, is taken as
        // Celsius already. Example: 98.6 in the Fahrenheit entry gives (98.6 − 32) × 5 / 9 = 37.
        val c = when (text("从")) { TEMPS[1] -> (v - 32) * 5 / 9; TEMPS[2] -> v - 273.15; TEMPS[3] -> (v - 491.67) * 5 / 9; else -> v }
        // Converts the Celsius value to the target scale. Continuing the example, 37 gives 310.15
        // for Kelvin and (273.15 + 37) × 9 / 5 = 558.27 for Rankine. The Celsius target falls to
        // the else branch.
        val out = when (text("到")) { TEMPS[1] -> 9 * c / 5 + 32; TEMPS[2] -> c + 273.15; TEMPS[3] -> (273.15 + c) * 9 / 5; else -> c }
        "${fmt(v)} ${text("从")} = ${fmt(out)} ${text("到")}"
    }

    /**
     * The order is part of the logic, because both when blocks compare by index: 0 is the Celsius
     * fallback and 1–3 select formulas, so reordering changes results. This property must stay
     * above list, because object properties initialize in declaration order and temp reads TEMPS
     * while list is being built.
     */
    private val TEMPS = listOf("摄氏度 ℃", "华氏度 ℉", "开尔文 K", "兰氏度 °R")

    /** 一个单位：名字与它折成基准单位的乘数；乘数为负表示倒数单位，基准值 = |乘数| / 数值。 */
    private fun u(name: String, factor: Double) = name to factor

    /**
     * For a positive factor the base value is value × factor. For a negative factor it is |factor|
     * / value. Example: 12 in the "秒每 100 米" row (factor −100) gives 100 / 12 ≈ 8.333 m/s. A value
     * of 0 gives Infinity rather than an exception, because this is Double division.
     */
    private fun toBase(v: Double, f: Double) = if (f < 0) -f / v else v * f

    /**
     * This inverts toBase. The reciprocal branch uses the same |factor| / value form because that
     * mapping is its own inverse: 8.333 m/s goes back to 100 / 8.333 = 12.
     */
    private fun fromBase(b: Double, f: Double) = if (f < 0) -f / b else b / f

    /** 线性单位换算：把「数值」从一个单位换到另一个，并列出它在每个单位下是多少。 */
    private fun cut(id: String, title: String, summary: String, units: List<Pair<String, Double>>, keywords: List<String>) =
        textTool(
            Category.CALC, "u.$id", title, summary, keywords + "换算",
            FieldSpec.Text("数值", "1", "只填数字"),
            FieldSpec.Choice("从", units.map { it.first }), FieldSpec.Choice("到", units.map { it.first }),
            button = "换算",
        ) {
            // A value of 0 in a reciprocal unit produces Infinity, which fmt prints through
            // toString.
            val v = num("数值", Double.NaN)
            if (v.isNaN()) error("数值那栏没填数字")
            // The source unit is located by matching the chosen label in the name list, and its
            // factor converts the input to base units. Example: 1 in "英尺 ft" becomes 0.3048 m.
            val base = toBase(v, units[indexOf("从", units.map { it.first })].second)
            // The target pair is destructured so its name can label the headline result. With the
            // example above, "英寸 in" (0.0254) gives 0.3048 / 0.0254 = 12. The lines that follow
            // repeat fromBase for every unit, the chosen target included.
            val (to, k) = units[indexOf("到", units.map { it.first })]
            "${fmt(v)} ${text("从")} = ${fmt(fromBase(base, k))} $to\n" +
                units.joinToString("\n") { (name, f) -> "$name　${fmt(fromBase(base, f))}" }
        }

    /** 十位有效数字，去掉末尾的 0；特别大或特别小的数用科学计数（如 1E-9）。 */
    private fun fmt(x: Double): String = if (!x.isFinite()) x.toString() else BigDecimal(x).round(MathContext(10)).stripTrailingZeros()
        .let { if (x != 0.0 && (abs(x) >= 1e15 || abs(x) < 1e-6)) it.toString() else it.toPlainString() }

    /**
     * The tools appear in the order of these add calls. Except for the temperature entry, every id
     * gets its "u." prefix from cut.
     */
    val list: List<ToolDescriptor> = buildList {
        // ---- 长度
        add(cut("length", "长度换算", "米、厘米、英寸、英尺、里、丈之间互算",
            listOf(
                u("千米 km", 1000.0), u("米 m", 1.0), u("分米 dm", 0.1), u("厘米 cm", 0.01), u("毫米 mm", 0.001),
                u("微米 µm", 1e-6), u("纳米 nm", 1e-9), u("英里 mi", 1609.344), u("码 yd", 0.9144),
                u("英尺 ft", 0.3048), u("英寸 in", 0.0254), u("海里 nmi", 1852.0),
                u("市里", 500.0), u("市丈", 10.0 / 3.0), u("市尺", 10.0 / 30.0), u("市寸", 0.01 * 10.0 / 3.0),
                u("光年", 9.4607304725808e15), u("天文单位 AU", 1.495978707e11),
            ), listOf("长度", "尺寸")))

        // Base is m². Example: 1 公顷 = 1e4 / 666.67 = 15 亩.
        add(cut("area", "面积换算", "平方米、亩、公顷、英亩之间互算",
            listOf(
                u("平方千米 km²", 1e6), u("公顷 ha", 1e4), u("平方米 m²", 1.0), u("平方分米 dm²", 0.01),
                u("平方厘米 cm²", 1e-4), u("平方毫米 mm²", 1e-6),
                u("亩", 666.6666666666666), u("分", 66.66666666666667), u("厘", 6.666666666666667),
                u("英亩 acre", 4046.8564224), u("平方码 yd²", 0.83612736), u("平方英尺 ft²", 0.09290304),
                u("平方英寸 in²", 0.00064516), u("平方海里", 3.429903862583649e6),
            ), listOf("面积", "亩", "平方面积")))

        // Base is m³, so 1 m³ shows as 1000 in the 升 row.
        add(cut("volume", "体积换算", "立方米、升、方、立方英尺之间互算",
            listOf(
                u("立方米 m³", 1.0), u("立方分米 dm³", 0.001), u("立方厘米 cm³", 1e-6), u("立方毫米 mm³", 1e-9),
                u("升 L", 1e-3), u("毫升 mL", 1e-6),
                u("立方英寸 in³", 1.6387064e-5), u("立方英尺 ft³", 0.028316846592), u("立方码 yd³", 0.764554857984),
                u("英制加仑 imp gal", 0.00454609), u("美制加仑 gal", 0.003785411784),
                u("板英尺 fbm", 0.002359737216),
            ), listOf("体积", "方量")))

        // Base is the litre here, not m³. Example: 1 L ÷ 0.2366 ≈ 4.227 美制杯.
        add(cut("capacity", "容积与液体换算", "升、毫升、杯、汤匙、加仑、液盎司",
            listOf(
                u("升 L", 1.0), u("分升 dL", 0.1), u("毫升 mL", 0.001), u("立方厘米 cm³", 0.001),
                u("美制杯 cup", 0.2365882365), u("美制液盎司 fl oz", 0.0295735295625),
                u("美制汤匙 tbsp", 0.01478676478125), u("美制茶匙 tsp", 0.00492892159375),
                u("美制品脱 pt", 0.473176473), u("美制夸脱 qt", 0.946352946), u("美制加仑 gal", 3.785411784),
                u("英制液盎司 imp fl oz", 0.0284130625), u("英制品脱 imp pt", 0.56826125),
                u("英制加仑 imp gal", 4.54609), u("公制杯", 0.25),
            ), listOf("容积", "烘焙", "毫升")))

        // ---- 质量
        add(cut("mass", "重量换算", "千克、克、斤、两、磅、盎司之间互算",
            listOf(
                u("吨 t", 1000.0), u("千克 kg", 1.0), u("克 g", 1e-3), u("毫克 mg", 1e-6), u("微克 µg", 1e-9),
                u("市吨", 1000.0), u("公斤", 1.0), u("斤", 0.5), u("两", 0.05), u("钱", 0.005),
                u("磅 lb", 0.45359237), u("盎司 oz", 0.028349523125), u("格令 gr", 6.479891e-5),
                u("克拉 ct", 2e-4), u("英石 st", 6.35029318), u("长吨", 1016.0469088),
                u("短吨", 907.18474), u("担", 50.0),
            ), listOf("重量", "公斤", "磅")))

        // ---- 时间
        add(cut("time", "时间换算", "秒、分、时、天、周、月、年",
            listOf(
                u("纳秒 ns", 1e-9), u("微秒 µs", 1e-6), u("毫秒 ms", 1e-3), u("秒 s", 1.0),
                u("分 min", 60.0), u("时 h", 3600.0), u("天 d", 86400.0), u("周 wk", 604800.0),
                u("月（30 天）", 2_592_000.0), u("年（365 天）", 31_536_000.0), u("十年 decade", 315_360_000.0),
            ), listOf("时间", "时长")))

        // temp does not add a prefix itself, so the full "u." id is passed in.
        add(temp("u.temp", "温度换算", "摄氏、华氏、开尔文、兰氏互算（有偏移量，不能只乘系数）"))

        // ---- 速度、加速度
        add(cut("speed", "速度换算", "公里每小时、米每秒、英里、节、马赫",
            listOf(
                u("千米每小时 km/h", 0.2777777778), u("米每秒 m/s", 1.0), u("厘米每秒 cm/s", 0.01),
                u("英里每小时 mph", 0.44704), u("英尺每秒 ft/s", 0.3048), u("节 kn", 0.5144444444),
                u("马赫（海平面）", 340.29), u("秒每 100 米", -100.0), u("千米每分", 1000.0 / 60),
            ), listOf("速度", "车速")))

        // Base is m/s². Example: 1 标准重力 g = 9.80665 / 0.3048 ≈ 32.17 ft/s².
        add(cut("accel", "加速度换算", "米每二次方秒、重力加速度 g、伽利略",
            listOf(
                u("米每二次方秒 m/s²", 1.0), u("标准重力 g", 9.80665), u("伽 Gal", 0.01),
                u("英尺每二次方秒 ft/s²", 0.3048), u("千米每小时每秒", 1.0 / 3.6), u("节每秒", 0.5144444444),
            ), listOf("加速度", "重力")))

        // ---- 角度
        add(cut("angle", "角度换算", "度、弧度、百分度、密位",
            listOf(
                u("度 °", 1.0), u("弧度 rad", 180.0 / Math.PI), u("角分 ′", 1.0 / 60),
                u("角秒 ″", 1.0 / 3600), u("百分度 grad", 0.9), u("密位 mil", 360.0 / 6400), u("圈 turn", 360.0),
            ), listOf("角度", "弧度")))

        // ---- 数字存储/传输
        add(cut("data", "字节与容量换算", "比特、字节、KB/MB/GB 到 PB，十进制和二进制两套并列",
            listOf(
                u("比特 bit", 1.0 / 8), u("字节 B", 1.0),
                u("千字节 KB", 1e3), u("兆字节 MB", 1e6), u("吉字节 GB", 1e9), u("太字节 TB", 1e12), u("拍字节 PB", 1e15),
                u("KiB", 1024.0), u("MiB", 1024.0.pow(2)), u("GiB", 1024.0.pow(3)),
                u("TiB", 1024.0.pow(4)), u("PiB", 1024.0.pow(5)),
            ), listOf("存储", "容量", "字节")))

        // Base is bytes per second, and bit rates divide by 8. Example: 100 Mbit/s gives 100 × 1e6
        // / 8 = 1.25e7 B/s, shown as 12.5 MB/s.
        add(cut("rate", "传输速率换算", "字节每秒、比特每秒、KB/s、Mbps",
            listOf(
                u("字节每秒 B/s", 1.0), u("千字节每秒 KB/s", 1e3), u("兆字节每秒 MB/s", 1e6),
                u("比特每秒 bit/s", 1.0 / 8), u("千比特每秒 Kbit/s", 1e3 / 8),
                u("兆比特每秒 Mbit/s", 1e6 / 8), u("吉比特每秒 Gbit/s", 1e9 / 8),
                u("MBps（兆字节）", 1e6),
            ), listOf("网速", "带宽", "码率")))

        // ---- 频率
        add(cut("freq", "频率换算", "赫兹、千赫、兆赫、每分钟转数、每分钟拍数",
            listOf(
                u("赫兹 Hz", 1.0), u("千赫 kHz", 1e3), u("兆赫 MHz", 1e6), u("吉赫 GHz", 1e9),
                u("每分钟转数 rpm", 1.0 / 60), u("每秒转数 rps", 1.0), u("每分钟拍数 bpm", 1.0 / 60),
            ), listOf("频率", "转速", "步频")))

        // ---- 压强
        add(cut("pressure", "压强换算", "帕、巴、标准大气压、psi、毫米汞柱",
            listOf(
                u("帕 Pa", 1.0), u("千帕 kPa", 1e3), u("兆帕 MPa", 1e6), u("巴 bar", 1e5), u("毫巴 mbar", 1e2),
                u("标准大气压 atm", 101325.0), u("毫米汞柱 mmHg", 133.322387415), u("托 Torr", 133.322368421),
                u("磅每平方英寸 psi", 6894.757293168), u("千克力每平方米", 9.80665), u("英寸水柱 inH2O", 249.0889),
            ), listOf("胎压", "气压", "压强")))

        // ---- 能量、功率
        add(cut("energy", "能量换算", "焦耳、卡路里、千卡、千瓦时、英热单位、电子伏",
            listOf(
                u("焦耳 J", 1.0), u("千焦 kJ", 1e3), u("卡 cal", 4.184), u("千卡 kcal（大卡）", 4184.0),
                u("瓦时 Wh", 3600.0), u("千瓦时 kWh（度）", 3.6e6),
                u("英热单位 BTU", 1055.05585262), u("电子伏 eV", 1.602176634e-19),
                u("尔格 erg", 1e-7), u("英尺磅力", 1.3558179483314003),
            ), listOf("能量", "热量", "大卡")))

        // Base is the watt. Example: 1 PS = 735.49875 W, which is about 0.986 hp.
        add(cut("power", "功率换算", "瓦、千瓦、马力、英热单位每小时、公斤力米每秒",
            listOf(
                u("瓦 W", 1.0), u("千瓦 kW", 1e3), u("兆瓦 MW", 1e6), u("毫瓦 mW", 1e-3),
                u("公制马力 PS", 735.49875), u("英制马力 hp", 745.6998715822702),
                u("英尺磅每秒", 1.3558179483), u("英热单位每小时 BTU/h", 0.2930710702),
                u("千克力米每秒", 9.80665), u("伏安（功率因数 1）", 1.0),
            ), listOf("功率", "马力", "空调")))

        // ---- 力
        add(cut("force", "力换算", "牛顿、千克力、达因、磅力",
            listOf(
                u("牛顿 N", 1.0), u("千克力 kgf", 9.80665), u("达因 dyn", 1e-5), u("磅力 lbf", 4.4482216152605),
                u("盎司力", 0.278013851), u("基poundal", 0.138254954376),
            ), listOf("力", "牛顿")))

        // Base is N·m. Example: 1 lbf·ft = 1.3558 N·m, which comes to about 12.0 lbf·in.
        add(cut("torque", "力矩换算", "牛米、磅英尺、磅英寸、公斤力米",
            listOf(
                u("牛顿米 N·m", 1.0), u("牛顿厘米", 0.01), u("千克力米 kgf·m", 9.80665),
                u("磅力英尺 lbf·ft", 1.3558179483), u("磅力英寸 lbf·in", 0.112984829),
                u("盎司力英寸", 0.0070615518),
            ), listOf("扭矩", "扳手", "力矩")))

        // ---- 密度
        add(cut("density", "密度换算", "千克每立方米、克每立方厘米、磅每加仑",
            listOf(
                u("千克每立方米 kg/m³", 1.0), u("克每立方厘米 g/cm³", 1e3), u("千克每升 kg/L", 1e3),
                u("克每毫升 g/mL", 1e3), u("磅每立方英尺 lb/ft³", 16.01846337),
                u("磅每加仑（美制）lb/gal", 119.8264273), u("盎司每立方英寸", 1729.994), u("吨每立方米", 1e3),
            ), listOf("密度", "比重")))

        // ---- 流量
        add(cut("flow", "流量换算", "立方米每小时、升每分钟、加仑每分钟",
            listOf(
                u("立方米每秒 m³/s", 1.0), u("立方米每小时 m³/h", 1.0 / 3600), u("升每秒 L/s", 1e-3),
                u("升每分钟 L/min", 1.6666666666666667e-5), u("升每小时 L/h", 2.7777777777777776e-7),
                u("美制加仑每分钟 gpm", 6.30901964e-5), u("立方英尺每分钟 cfm", 4.719474432e-4),
            ), listOf("流量", "水泵", "新风")))

        // ---- 粘度
        // Kinematic units are taken at a density of 1000 kg/m³ (water).
        add(cut("viscosity", "粘度换算", "帕秒、厘泊、斯托克斯",
            listOf(
                u("帕秒 Pa·s", 1.0), u("毫帕秒 mPa·s", 1e-3), u("厘泊 cP", 1e-3), u("泊 P", 1e-1),
                u("平方毫米每秒 mm²/s", 1e-3), u("斯托克斯 St", 1e-1),
            ), listOf("粘度", "机油")))

        // ---- 燃油
        add(cut("fuel", "油耗换算", "升每百公里 ↔ 英里每加仑（美制/英制）",
            listOf(
                u("升每百公里 L/100km", -100.0), u("公里每升 km/L", 1.0), u("英里每加仑（美制）mpg", 1 / 2.352145801886819),
                u("英里每加仑（英制）mpg imp", 1 / 2.824807469199957), u("英里每升", 1.609344),
            ), listOf("油耗", " mpg", "百公里")))

        // ---- 光照、光发射
        add(cut("light", "光照换算", "勒克斯、英尺烛光、尼特",
            listOf(
                u("勒克斯 lx", 1.0), u("英尺烛光 fc", 10.763910416709722), u(" phot", 1e4), u("毫勒克斯", 1e-3),
            ), listOf("照度", "光照")))

        // The lumen factor is 1 / (4π) cd, so 1 cd shows as 4π ≈ 12.57 lm.
        add(cut("luminous", "发光换算", "坎德拉、流明、烛光、国际烛光",
            listOf(
                u("坎德拉 cd", 1.0), u("流明 lm（4π 立体角）", 1 / (4 * Math.PI)), u("旧烛光", 1.019), u("毫烛光", 0.001019),
            ), listOf("发光", "灯")))

        // ---- 放射性
        add(cut("radio", "放射性与剂量换算", "贝克勒尔、居里、戈瑞、拉德、希沃特、雷姆",
            listOf(
                u("贝克勒尔 Bq", 1.0), u("居里 Ci", 3.7e10), u("千贝克勒尔 kBq", 1e3), u("兆贝克勒尔 MBq", 1e6),
            ), listOf("放射性", "贝克勒尔")))

        // Base is the gray. Example: 1 Gy = 1 / 0.01 = 100 rad.
        add(cut("dose", "吸收剂量换算", "戈瑞、拉德、希沃特、雷姆",
            listOf(u("戈瑞 Gy", 1.0), u("拉德 rad", 0.01), u("毫戈瑞 mGy", 0.001), u("微戈瑞 µGy", 1e-6)),
            listOf("剂量", "辐射")))

        // ---- 热导、比热、热容
        add(cut("thermal", "热导率换算", "瓦每米开尔文、英热单位每小时英尺华氏",
            listOf(
                u("瓦每米开尔文 W/(m·K)", 1.0), u("千卡每小时米摄氏度", 1.163),
                u("英热单位每小时英尺华氏 BTU/(h·ft·°F)", 1.730735),
                u("瓦每厘米开尔文", 100.0),
            ), listOf("导热", "保温")))

        // Base is J/(kg·K). Example: 1 cal/(g·°C) = 4184 J/(kg·K), or 4.184 in the kJ row.
        add(cut("heatcap", "热量与比热换算", "焦耳每千克开尔文、卡每克摄氏度",
            listOf(
                u("焦耳每千克开尔文 J/(kg·K)", 1.0), u("卡每克摄氏度 cal/(g·°C)", 4184.0),
                u("千焦每千克开尔文", 1e3), u("英热单位每磅华氏", 4186.8),
            ), listOf("比热", "热容")))

        // ---- 电学
        add(cut("electric-charge", "电荷换算", "库仑、安时、毫安时、法拉第",
            listOf(
                u("库仑 C", 1.0), u("毫库仑 mC", 1e-3), u("安时 Ah", 3600.0), u("毫安时 mAh", 3.6),
                u("法拉第 F（化学）", 96485.33212), u("基本电荷 e", 1.602176634e-19),
            ), listOf("电池", "容量", "电荷")))

        // 毫微法 shares the 1e-9 factor with nF, so those two rows always show the same number.
        add(cut("capacitance", "电容换算", "法、微法、纳法、皮法",
            listOf(
                u("法 F", 1.0), u("微法 µF", 1e-6), u("纳法 nF", 1e-9), u("皮法 pF", 1e-12), u("毫微法", 1e-9),
            ), listOf("电容", "电子元器件")))

        // Base is the ohm. Example: 4.7 kΩ = 4700 Ω.
        add(cut("resistance", "电阻换算", "欧、千欧、兆欧",
            listOf(u("欧 Ω", 1.0), u("千欧 kΩ", 1e3), u("兆欧 MΩ", 1e6), u("毫欧 mΩ", 1e-3)),
            listOf("电阻")))

        // Base is the henry. Example: 1 mH = 1000 µH.
        add(cut("inductance", "电感换算", "亨、毫亨、微亨、纳亨",
            listOf(u("亨 H", 1.0), u("毫亨 mH", 1e-3), u("微亨 µH", 1e-6), u("纳亨 nH", 1e-9)),
            listOf("电感")))

        // Base is the volt. Example: 1 kV = 1e6 mV.
        add(cut("voltage", "电压换算", "伏、毫伏、千伏、千伏安",
            listOf(u("伏 V", 1.0), u("毫伏 mV", 1e-3), u("千伏 kV", 1e3), u("微伏 µV", 1e-6)),
            listOf("电压")))

        // Base is the ampere. Example: 1 A = 1000 mA.
        add(cut("current", "电流换算", "安、毫安、微安",
            listOf(u("安 A", 1.0), u("毫安 mA", 1e-3), u("微安 µA", 1e-6), u("千安 kA", 1e3)),
            listOf("电流")))

        // Base is the weber, so 1 Wb shows as 1 / 1e-8 = 1e8 Mx.
        add(cut("magnetic", "磁通与磁感应换算", "韦伯、特斯拉、高斯、麦克斯韦",
            listOf(u("韦伯 Wb", 1.0), u("毫韦伯", 1e-3), u("麦克斯韦 Mx", 1e-8)),
            listOf("磁通")))

        // Base is the tesla, so 1 T shows as 1e4 G.
        add(cut("tesla", "磁感应强度换算", "特斯拉、高斯",
            listOf(u("特斯拉 T", 1.0), u("毫特斯拉 mT", 1e-3), u("微特斯拉 µT", 1e-6), u("高斯 G", 1e-4)),
            listOf("磁场", "高斯")))

        // Like every cut table, this one uses plain multipliers. 1 贝尔 therefore shows as 10 in the
        // 分贝 row, and 十分贝 shares that factor.
        add(cut("sound", "声学与电平换算", "分贝毫瓦、分贝伏特、瓦每平方分贝",
            listOf(
                u("分贝 dB", 1.0), u("十分贝 dB·10", 10.0), u("贝尔 B", 10.0),
            ), listOf("分贝", "音量")))

        // ---- 物质的量、浓度、质量
        add(cut("substance", "物质的量换算", "摩尔、毫摩尔、微摩尔",
            listOf(u("摩尔 mol", 1.0), u("毫摩尔 mmol", 1e-3), u("微摩尔 µmol", 1e-6), u("千摩尔 kmol", 1e3)),
            listOf("摩尔", "浓度")))

        // Base is mol/L. By the table's factors, 1 mol/L shows as 1 / 5.5509e-5 ≈ 18015 in the
        // mg/L row.
        add(cut("concentration", "浓度换算", "摩尔每升、毫克每升、ppm、ppb",
            listOf(
                u("摩尔每升 mol/L", 1.0), u("毫摩尔每升 mmol/L", 1e-3), u("微摩尔每升", 1e-6),
                u("毫克每升 mg/L（水）", 5.550929780738274e-5), u("ppm（水）", 5.550929780738273e-5),
                u("ppb（水）", 5.550929780738274e-8),
            ), listOf("浓度", "ppm", "水质")))

        // ---- 鞋码、线规、纸张
        add(cut("shoe", "鞋码换算", "欧码、英码、美码（男/女）、毫米",
            listOf(
                u("欧码 EU", 6.6666667), u("英码 UK（男）", 25.4), u("美码 US（男）", 25.4),
                u("脚长毫米 mm", 1.0), u("脚长厘米 cm", 10.0),
            ), listOf("鞋码", "买鞋")))

        // Base is the millimetre. Example: 10 mil × 0.0254 = 0.254 mm.
        add(cut("wire", "线规换算", "AWG、毫米、平方英寸（按美制线规直径公式）",
            listOf(u("毫米 mm", 1.0), u("密尔 mil", 0.0254), u("英寸 in", 25.4), u("厘米 cm", 10.0)),
            listOf("线规", "电线", "AWG")))

        // Base is the millimetre. Example: 210 mm ÷ (25.4 / 300) ≈ 2480 px at 300 dpi. The 72 dpi
        // row and the pt row share one factor.
        add(cut("paper", "纸张尺寸换算", "毫米、英寸、像素（300dpi）",
            listOf(
                u("毫米 mm", 1.0), u("厘米 cm", 10.0), u("英寸 in", 25.4),
                u("像素 @300dpi", 25.4 / 300), u("像素 @72dpi", 25.4 / 72), u("点 pt（DTP）", 25.4 / 72),
            ), listOf("纸张", "印刷", "像素")))

        // Base is g/m². Example: 1 oz/yd² = 33.906 g/m².
        add(cut("textile", "面料与纱支换算", "克每平方米、盎司每平方米、旦尼尔",
            listOf(
                u("克每平方米 g/m²", 1.0), u("盎司每平方码 oz/yd²", 33.906), u("磅每平方码", 542.49),
                u("旦尼尔（近似）", 1.0),
            ), listOf("面料", "克重")))

        // Base is %vol. The proof factor 0.5 turns 80 proof into 40 %vol.
        add(cut("alcohol", "酒精度换算", "体积百分比、标准杯、纯酒精毫升",
            listOf(
                u("体积百分比 %vol", 1.0), u("标准杯（10 g 酒精）", 0.1267), u("proof（美制）", 0.5),
            ), listOf("酒精", "标准杯")))

        // Base is °Bx. Each row scales that value linearly by 1 / factor.
        add(cut("sugar", "糖度与甜度换算", "白利糖度、比重、甜度倍数",
            listOf(
                u("白利糖度 °Bx", 1.0), u("比重（1.000 起）", 1.0 / 250), u("克每升", 1.0),
            ), listOf("糖度", "果酱", "酿酒")))

        // Base is the millimetre. Example: 6.1 in = 154.94 mm.
        add(cut("screen", "屏幕比例与尺寸换算", "英寸对角线、厘米、毫米",
            listOf(u("英寸 in", 25.4), u("厘米 cm", 10.0), u("毫米 mm", 1.0)),
            listOf("屏幕", "寸")))

        // Base is the millilitre. The gram factor is 1 / 0.92, so 100 g shows as about 108.7 mL.
        add(cut("cook-oil", "食用油体积重量换算", "毫升、克（按常见油密度 0.92）",
            listOf(
                u("毫升 mL", 1.0), u("克 g", 1.0869565217391304), u("美制汤匙 tbsp", 14.78676478125),
                u("美制杯 cup", 236.5882365),
            ), listOf("油", "烘焙")))

        // Base is the millilitre. Example: 1 美制杯 = 236.588 mL, which is 236.588 / 1.8868 ≈ 125.4
        // g.
        add(cut("cook-flour", "面粉体积重量换算", "毫升、克（中筋粉约 0.53 g/mL）",
            listOf(
                u("毫升 mL", 1.0), u("克 g", 1.8867924528301885), u("美制杯 cup", 236.5882365),
                u("美制汤匙 tbsp", 14.78676478125),
            ), listOf("面粉", "烘焙")))

        // Base is the millilitre. Example: 1 量杯 = 180 mL, which is 180 / 1.1765 = 153 g.
        add(cut("cook-rice", "大米体积重量换算", "毫升、克（大米约 0.85 g/mL）",
            listOf(
                u("毫升 mL", 1.0), u("克 g", 1.1764705882352942), u("量杯 cup", 180.0),
                u("碗（200 mL）", 200.0),
            ), listOf("米", "量杯")))

        // ---- 微观量
        add(cut("length-micro", "微观长度换算", "纳米、埃、皮米、微米",
            listOf(
                u("纳米 nm", 1.0), u("埃 Å", 0.1), u("皮米 pm", 1e-3), u("微米 µm", 1e3), u("飞米 fm", 1e-6),
            ), listOf("纳米", "微观")))

        // Base is the kilogram. Da and u share one factor, so their rows always match.
        add(cut("mass-chem", "化学质量换算", "道尔顿、克每摩尔、千克",
            listOf(
                u("道尔顿 Da", 1.6605390666e-27), u("原子质量单位 u", 1.6605390666e-27),
                u("千克 kg", 1.0), u("克 g", 1e-3),
            ), listOf("道尔顿", "分子量")))

        // nit and cd/m² both have factor 1, so their rows always match.
        add(cut("luminance", "屏幕亮度换算", "尼特、坎德拉每平方米、英尺朗伯",
            listOf(
                u("尼特 nit", 1.0), u("坎德拉每平方米 cd/m²", 1.0), u("英尺朗伯 fL", 3.426259), u("朗伯 L", 3183.0989),
            ), listOf("亮度", "屏幕")))

        // The −1 factor makes 1/x a reciprocal unit. Entering 250 there gives 1 / 250 = 0.004 s,
        // and 0.004 s shows back as 250.
        add(cut("exposure", "曝光值与快门换算", "秒、分之一秒、档（EV 步进）",
            listOf(
                u("秒 s", 1.0), u("毫秒 ms", 1e-3), u("分之一秒（1/x）", -1.0), u("微秒 µs", 1e-6),
            ), listOf("快门", "曝光")))

        // Base is m³. With 0.025 m³ per bag, 1 m³ shows as 40 bags.
        add(cut("concrete", "混凝土方量与袋数换算", "立方米、升、袋（50 kg）",
            listOf(
                u("立方米 m³", 1.0), u("升 L", 1e-3), u("袋（50 kg 干混）", 0.025), u("立方英尺 ft³", 0.028316846592),
            ), listOf("水泥", "装修")))

        // Base is the litre, so 1 ft³ shows as 28.3 L, or 0.566 of a 50 L bag.
        add(cut("soil", "园艺土体积换算", "升、加仑、立方英尺、袋",
            listOf(
                u("升 L", 1.0), u("美制加仑 gal", 3.785411784), u("立方英尺 ft³", 28.316846592),
                u("袋（50 L）", 50.0),
            ), listOf("营养土", "花盆")))

        // Base is m³. Example: 1 m³ = 1 / 0.00235974 ≈ 423.8 fbm.
        add(cut("wood", "木材材积换算", "板英尺、立方米、立方英尺",
            listOf(
                u("板英尺 fbm", 0.002359737216), u("立方米 m³", 1.0), u("立方英尺 ft³", 0.028316846592),
            ), listOf("木材", "板材")))

        // Base is the litre. The area factor 1/12 makes 1 L show as 12 m², and the mass factor
        // 1/1.35 makes 1 L show as 1.35 kg.
        add(cut("paint", "涂料涂布率换算", "升、平方米（按 12 m²/L）、加仑",
            listOf(
                u("升 L", 1.0), u("美制加仑 gal", 3.785411784), u("平方米（一道）", 1.0 / 12),
                u("千克（近似 1.35）", 0.7407407407407407),
            ), listOf("乳胶漆", "刷墙")))

        // ---- 钱与单位
        add(cut("money-cn", "金额与中文大写对照", "元、角、分、万元、亿元",
            listOf(
                u("元", 1.0), u("角", 0.1), u("分", 0.01), u("万元", 1e4), u("百万元", 1e6), u("亿元", 1e8),
            ), listOf("金额", "万元")))

        // Base is m². Example: 1 亩 = 10 分 = 100 厘.
        add(cut("land-cn", "土地面积换算", "亩、分、厘、平方米、公顷",
            listOf(
                u("亩", 666.6666666666666), u("分", 66.66666666666667), u("厘", 6.666666666666667),
                u("平方米 m²", 1.0), u("公顷 ha", 1e4),
            ), listOf("亩", "地")))

        // Base is the kilogram. Example: 1 公斤 = 2 斤 = 20 两.
        add(cut("weight-cn", "市制重量换算", "斤、两、钱、公斤、吨",
            listOf(
                u("斤", 0.5), u("两", 0.05), u("钱", 0.005), u("公斤", 1.0), u("吨", 1e3), u("担", 50.0),
            ), listOf("斤", "两", "市制")))

        // Base is the metre. Example: 5 km = 12.5 laps of 400 m, and 42195 m ≈ 26.22 mi.
        add(cut("distance-run", "跑步距离换算", "公里、英里、米、码、圈（400 米）",
            listOf(
                u("公里 km", 1000.0), u("英里 mi", 1609.344), u("米 m", 1.0), u("码 yd", 0.9144),
                u("标准圈 400m", 400.0), u("半程马拉松", 21097.5), u("马拉松", 42195.0),
            ), listOf("跑步", "配速", "马拉松")))

        // Base is the metre. Example: 1500 m = 60 lengths of a 25 m pool.
        add(cut("swim", "泳池长度换算", "米、码、25 米池、50 米池",
            listOf(
                u("米 m", 1.0), u("码 yd", 0.9144), u("25 米池（趟）", 25.0), u("50 米池（趟）", 50.0),
                u("25 码池", 22.86),
            ), listOf("游泳", "泳池")))

        // Base is grams of coffee. 15 g shows as 15 / (1/15) = 225 mL at 1:15, and 240 mL at 1:16
        // goes back to 15 g.
        add(cut("coffee", "咖啡粉水比换算", "克、毫升、常见粉水比",
            listOf(
                u("克粉", 1.0), u("毫升水（按 1:15）", 1.0 / 15), u("毫升水（按 1:16）", 1.0 / 16),
                u("毫升水（按 1:12）", 1.0 / 12),
            ), listOf("手冲", "咖啡")))

        // Base is grams of tea. Example: 5 g shows as 250 mL at 1:50.
        add(cut("tea", "茶水比换算", "克茶、毫升水（1:50 盖碗）",
            listOf(
                u("克茶", 1.0), u("毫升水（1:50）", 1.0 / 50), u("毫升水（1:30）", 1.0 / 30),
                u("毫升水（1:100 大壶）", 1.0 / 100),
            ), listOf("泡茶", "茶水比")))

        // Base is the millilitre. Example: a 16oz cup is 473.18 mL, or 16 fl oz.
        add(cut("beverage", "饮料杯型换算", "毫升、盎司、常见杯型",
            listOf(
                u("毫升 mL", 1.0), u("美制液盎司 fl oz", 29.5735295625), u("小杯 12oz", 354.882375),
                u("中杯 16oz", 473.1765), u("大杯 20oz", 591.47059125),
                u("超大杯 24oz", 709.76475),
            ), listOf("奶茶", "杯型")))

        // Base is the millimetre. Example: 1 in = 25.4 / (25.4 / 96) = 96 px at 96 dpi.
        add(cut("print-dpi", "打印尺寸与像素换算", "像素、英寸、毫米（按 dpi）",
            listOf(
                u("像素（96dpi）", 25.4 / 96), u("像素（300dpi）", 25.4 / 300), u("像素（72dpi）", 25.4 / 72),
                u("毫米 mm", 1.0), u("厘米 cm", 10.0), u("英寸 in", 25.4),
            ), listOf("打印", "dpi", "冲印")))

        // Base is the lumen. Example: 800 lm shows as 8 W for LED and 800 / 15 ≈ 53.3 W for
        // incandescent.
        add(cut("lumen-watt", "灯具光效换算", "流明、瓦（按 100 lm/W LED）",
            listOf(
                u("流明 lm", 1.0), u("瓦 W（LED 100lm/W）", 100.0), u("瓦 W（白炽 15lm/W）", 15.0),
                u("瓦 W（节能 60lm/W）", 60.0),
            ), listOf("灯", "流明", "瓦数")))

        // Base is Wh. Example: 5000 mAh at 3.85 V = 19.25 Wh, and the joule factor makes 1 Wh =
        // 3600 J.
        add(cut("battery", "电池能量换算", "瓦时、毫安时（按电压 3.85V）",
            listOf(
                u("瓦时 Wh", 1.0), u("毫安时（3.85V）", 0.00385), u("毫安时（3.7V）", 0.0037),
                u("毫安时（5V）", 0.005), u("焦耳 J", 1.0 / 3600),
            ), listOf("电池", "毫安时", "充电宝")))

        // Base is kg CO₂. Example: 10 L of petrol gives 22.8 kg.
        add(cut("carbon", "碳排放换算", "千克二氧化碳、吨、汽油升",
            listOf(
                u("千克 CO₂", 1.0), u("吨 CO₂", 1e3), u("升汽油（2.28 kg/L）", 2.28), u("度电（0.58 kg/度）", 0.58),
            ), listOf("碳", "排放")))

        // Base is ppm CaCO₃. Example: 1 °dH = 17.847 ppm, or about 1.78 °fH.
        add(cut("water-hardness", "水硬度换算", "ppm 碳酸钙、德国度、 grains",
            listOf(
                u("ppm CaCO₃", 1.0), u("德国度 °dH", 17.847), u("法国度 °fH", 10.0),
                u("格令每加仑", 17.1),
            ), listOf("水硬度", "净水")))

        // Base is the UV index. 1 mW/cm² shows as 400 and as 10 in the W/m² row, since 10 × 40 =
        // 400.
        add(cut("uv", "紫外线与照度换算", "UV 指数、mW/cm²",
            listOf(
                u("UV 指数", 1.0), u("毫瓦每平方厘米 mW/cm²", 400.0), u("瓦每平方米 W/m²", 40.0),
            ), listOf("紫外线", "防晒")))

        // Base is chest size in centimetres. Example: 100 cm shows as 100 / 2.54 ≈ 39.37 in.
        add(cut("clothing", "服装尺码换算", "中国号型、S/M/L、欧码、美码（胸围近似）",
            listOf(
                u("厘米（胸围）", 1.0), u("英寸", 2.54), u("欧码（胸围/2+6）", 2.0 / 4),
                u("美码（胸围/2.54-10）", 0.3937),
            ), listOf("衣服", "尺码")))
    }
}
