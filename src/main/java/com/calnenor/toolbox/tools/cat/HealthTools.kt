/*
 * Builds the health, fitness, measurement and kitchen calculators that HealthTools.list exposes,
 * each wrapped by h into a descriptor of category CALC. Each run block reads its fields by label
 * through Inputs: p for required numbers, text for free text and raw for multi-line input. It
 * works the numbers with fixed formulas and returns one result line whose numbers are formatted by
 * g. Shared file-private helpers supply the Mifflin calorie formula, clock-to-minute conversion
 * and Calendar date parsing, printing and differencing. A failed check or error inside a run block
 * throws IllegalStateException carrying the shown message; the list is built once, in display
 * order.
 */
package com.calnenor.toolbox.tools.cat

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.textTool
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * Every tool here shares category CALC and the same keywords list; fields arrive as an array and
 * are spread into textTool's vararg, and run is the receiver lambda that turns the filled Inputs
 * into the result text.
 */
private fun h(
    id: String,
    title: String,
    summary: String,
    fields: Array<FieldSpec>,
    button: String = "",
    run: Inputs.() -> String,
): ToolDescriptor = textTool(
    category = Category.CALC,
    id = "$id",
    title = title,
    summary = summary,
    keywords = listOf("", "", ""),
    fields = *fields,
    button = button,
    run = run,
)

private fun Inputs.requirePositive(label: String): Double {
    // NaN is the fallback so that an empty or non-numeric entry can be told apart from a genuine
    // 0; this helper then also rejects 0 and negative values, quoting the field label in both
    // messages.
    val v = num(label, Double.NaN)
    check(!v.isNaN()) { "$label」那栏没填数字" }
    check(v > 0) { "$label」要填大于 0 的数" }
    return v
}

/**
 * Same missing-number check as requirePositive without the sign test, so 0 and negative values
 * reach the caller; a division by such a field gives Infinity or NaN, which g prints as an empty
 * string.
 */
private fun Inputs.p(label: String): Double {
    val v = num(label, Double.NaN)
    check(!v.isNaN()) { "$label」那栏没填数字" }
    return v
}

/** 把数压成不带啰嗦小数尾巴的字串，避免出现 33.400000001 这种。 */
private fun g(x: Number, digits: Int = 1): String {
    val v = x.toDouble()
    // NaN and infinite inputs, for example from a division by a zero field or from a log of a
    // non-positive number, produce an empty string instead of text like NaN.
    if (v.isNaN() || v.isInfinite()) return ""
    val text = "%.${digits}".format(v).trimEnd('0').trimEnd(*charArrayOf())
    // When nothing is left after trimming, the result falls back to 0.
    return if (text.isBlank()) "0" else text
}

/** 按体重、身高(cm)、年龄和性别估算每天的基础代谢（千卡）。 */
private fun kcalOf(w: Double, hcm: Double, age: Double, male: Boolean): Double =
    10 * w + 6.25 * hcm - 5 * age + if (male) 5.0 else -161.0

/** 把时、分折成分钟数；没填分钟当 0。 */
private fun clockMin(s: String): Int {
    val parts = s.split(*charArrayOf())
    // A missing or non-numeric hour part aborts through error; the hour may be fractional, so 7.5
    // counts as 450 minutes.
    val h = parts.getOrNull(0)?.toDoubleOrNull() ?: error("")
    // Minutes default to 0 when absent, so 7 and 10 give 60 × 7 + 10 = 430; toInt truncates the
    // sum, dropping any fractional minute.
    return (60 * h + (parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0)).toInt()
}

/** 把分钟数拼回一天之内的“时:分”。 */
private fun fmtMin(m: Int): String {
    // m / 60 gives whole hours and % 24 folds them into one day, so 1510 minutes is 25 h and
    // prints as hour 1; the sleep-cycle tool wraps its value into 0–1439 before calling.
    val h = m / 60 % 24
    return "$h:${"".format(m % 60)}"
}

/** 取出前三段数字当年、月、日。 */
private fun date(s: String): Calendar {
    // mapNotNull drops every piece that is not an integer, so only the numbers count, in order,
    // and any after the third are ignored.
    val parts = s.trim().split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
    // Fewer than three numbers cannot make a year, month and day, so parsing aborts.
    if (parts.size < 3) error("")
    return Calendar.getInstance().apply {
        // clear() wipes the current time of day that getInstance starts with, so every parsed date
        // sits at midnight and the difference between two parsed dates is whole days; the month is
        // stored as parts[1] − 1 because Calendar counts months from 0, and a lenient Calendar
        // rolls an out-of-range month or day into the following month or year.
        clear()
        set(parts[0], parts[1] - 1, parts[2])
    }
}

/**
 * MONTH is zero-based, so 1 is added back to print the month the user typed.
 */
private fun ymd(c: Calendar): String =
    "".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

/**
 * The millisecond difference is divided by 86,400,000 ms per day; Long division truncates toward
 * zero, so a partial day is dropped, and the result is negative when b is earlier than a.
 */
private fun daysBetween(a: Calendar, b: Calendar): Long =
    (b.time.time - a.time.time) / 86_400_000L

/**
 * Health, fitness and kitchen calculators. Dose tools only convert units and say so on the result.
 */
object HealthTools {

    // ── Formulas used by single tools ───────────────────────────────────────

    // Ideal-weight line: base weight plus a fixed step per inch above 60 inches.
    private fun devFormula(inch: Double, base: Double, per: Double) = base + per * max(inch, 0.0)

    // ── Heart rate ──────────────────────────────────────────────────────────

    // Heart-rate-reserve zone between two intensity fractions.
    private fun maxHrZone(rest: Double, mx: Double, lo: Double, hi: Double): String {
        // Heart-rate-reserve method: resting rate plus a fraction of (max − rest). For rest 62,
        // max 187 and lo 0.5 the lower bound is 62 + 125 × 0.5 = 124.5.
        val a = rest + (mx - rest) * lo
        val b = rest + (mx - rest) * hi
        return "${g(a)}–${g(b)}"
    }

    /**
     * Same reserve arithmetic as maxHrZone; it serves the tool where both resting and maximum rate
     * are typed in directly.
     */
    private fun rhrZone(rest: Double, mx: Double, a: Double, b: Double): String =
        "${g(rest + (mx - rest) * a)}–${g(rest + (mx - rest) * b)}"

    // ── Sizes and schedules ─────────────────────────────────────────────────

    private fun cupSize(x: Double): String = when {
        // Bounds are tested in ascending order and each is exclusive, so 92 is not below 92 and
        // lands in M, and 108 or more is XL.
        x < 84 -> "XS"; x < 92 -> "S"; x < 100 -> "M"; x < 108 -> "L"; else -> "XL"
    }

    /**
     * Dose index i sits at a + span × i / (k − 1), spreading k doses evenly; coerceAtLeast(1)
     * keeps k = 1 from dividing by zero, leaving the single dose at a. For a 8, span 14 and k 3
     * the times are 8, 15 and 22.
     */
    private fun sessionLabel(a: Double, span: Double, k: Int, index: Int): String =
        "第 ${index + 1} 次 ${g(a + span * index / (k - 1).coerceAtLeast(1))} 点"

    /** The tools, in display order. */
    val list: List<ToolDescriptor> = buildList {

        add(h("bmi-cat", "BMI 与分级", "体重 ÷ 身高²，按中国口径分级",
            arrayOf(
                FieldSpec.Text("身高（厘米）", "170"),
                FieldSpec.Text("体重（公斤）", "68"),
            ),
        ) {
            // Centimetres become metres so that BMI is kg / m²: 170 cm and 68 kg give 68 / 2.89 ≈
            // 23.5.
            val h = p("身高（厘米）") / 100
            val w = p("体重（公斤）")
            val bmi = w / (h * h)
            // Each bound belongs to the higher band, so exactly 24 is 超重 and exactly 28 is 肥胖.
            val cat = when {
                bmi < 18.5 -> "偏瘦"; bmi < 24 -> "正常"; bmi < 28 -> "超重"; else -> "肥胖"
            }
            // The healthy range is BMI 18.5 and 24 turned back into kilograms at this height: 18.5
            // × 2.89 ≈ 53.5 to 24 × 2.89 ≈ 69.4.
            val low = g(18.5 * h * h)
            val high = g(24.0 * h * h)
            // Only the gap to the nearer bound is shown; at BMI 24 or above it is weight − 24·h²,
            // so 72 kg at 1.7 m needs 72 − 69.36 ≈ 2.6 kg off.
            val delta = when {
                bmi < 18.5 -> "要回到正常下限需增 ${g(18.5 * h * h - w)} 公斤"
                bmi >= 24 -> "要回到正常上限需减 ${g(w - 24.0 * h * h)} 公斤"
                else -> "已经在正常区间"
            }
            "BMI ${g(bmi)}（$cat）　健康体重区间 $low–$high 公斤　$delta"
        })

        add(h("bmr", "基础代谢（Mifflin-St Jeor）", "10W+6.25H−5A+5（女 −161）",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("年龄", "30"),
                FieldSpec.Text("身高（厘米）", "170"),
                FieldSpec.Text("体重（公斤）", "65"),
            ),
        ) {
            // The 男 prefix selects the male constant +5; any other text, including an empty field,
            // gets −161. The defaults give 650 + 1062.5 − 150 + 5 = 1567.5 kcal.
            val b = kcalOf(p("体重（公斤）"), p("身高（厘米）"),
                p("年龄"), text("性别").startsWith("男"))
            "基础代谢 ${g(b)} 大卡/天（躺着不动也要烧这么多）"
        })

        add(h("tdee", "每天消耗（TDEE）", "基础代谢 × 活动系数",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("年龄", "30"),
                FieldSpec.Text("身高（厘米）", "170"),
                FieldSpec.Text("体重（公斤）", "65"),
                FieldSpec.Choice("活动量", listOf("久坐（1.2）", "轻度（1.375）", "中度（1.55）", "重度（1.725）", "极重（1.9）")),
            ),
        ) {
            val b = kcalOf(p("体重（公斤）"), p("身高（厘米）"),
                p("年龄"), text("性别").startsWith("男"))
            // The chosen label's position in the same five-label list picks the multiplier, so the
            // two lists must keep the same order; an unknown label gives indexOf −1, which
            // coerceIn turns into index 0, the 1.2 factor.
            val f = listOf(1.2, 1.375, 1.55, 1.725, 1.9)[listOf("久坐（1.2）", "轻度（1.375）", "中度（1.55）", "重度（1.725）", "极重（1.9）").indexOf(text("活动量")).coerceIn(0, 4)]
            // For the defaults with 中度, 1567.5 × 1.55 ≈ 2429.6; the fat-loss and muscle-gain
            // intakes are 80% and 110% of that.
            val t = b * f
            "每日消耗约 ${g(t)} 大卡　减脂吃 ${g(t * 0.8)}　增肌吃 ${g(t * 1.1)}"
        })

        add(h("macros", "三大营养素克数", "按热量与比例分配蛋白/碳水/脂肪",
            arrayOf(
                FieldSpec.Text("每天热量（大卡）", "2000"),
                FieldSpec.Text("蛋白占比（%）", "25"),
                FieldSpec.Text("碳水占比（%）", "45"),
                FieldSpec.Text("脂肪占比（%）", "30"),
            ),
        ) {
            // Grams are kcal × share / 100 divided by 4 kcal/g for protein and carbs and by 9
            // kcal/g for fat: 2000 kcal at 25/45/30 gives 125, 225 and about 66.7 g.
            val kcal = p("每天热量（大卡）")
            val pr = p("蛋白占比（%）")
            val c = p("碳水占比（%）")
            val f = p("脂肪占比（%）")
            // The shares may miss 100 by at most 1 in total, so 25/45/31 passes and 25/45/32
            // aborts.
            if (abs(pr + c + f - 100) > 1) error("三个占比加起来要等于 100，现在是 ${g(pr + c + f)}")
            "蛋白 ${g(kcal * pr / 100 / 4)} 克　碳水 ${g(kcal * c / 100 / 4)} 克　脂肪 ${g(kcal * f / 100 / 9)} 克"
        })

        // ── 体脂率 ──
        add(h("bodyfat-navy", "体脂率（海军公式）", "美国海军公式：男用腰颈、女用腰臀颈",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("腰围（厘米）", "82"),
                FieldSpec.Text("颈围（厘米）", "38"),
                FieldSpec.Text("臀围（厘米，女用）", "95"),
                FieldSpec.Text("身高（厘米）", "170"),
            ),
        ) {
            val male = text("性别").startsWith("男")
            val waist = p("腰围（厘米）")
            val neck = p("颈围（厘米）")
            // Hip is read through p, so the field must hold a number even for men, although only
            // the female branch uses it.
            val hip = p("臀围（厘米，女用）")
            val height = p("身高（厘米）")
            // When the log argument is zero or negative, log10 gives NaN or −Infinity, and the check
            // below rejects that.
            val bf = if (male) {
                // Male defaults 82, 38 and 170: log10(44) ≈ 1.643 and log10(170) ≈ 2.230 make the
                // denominator ≈ 1.0324 − 0.3134 + 0.3447 = 1.0637, so 495 / 1.0637 − 450 ≈ 15.4%.
                495 / (1.0324 - log10(waist - neck) * 0.19077 + log10(height) * 0.15456) - 450
            } else {
                495 / (1.29579 - log10(waist + hip - neck) * 0.35004 + log10(height) * 0.221) - 450
            }
            // Besides NaN, a result at or below 0, which is where a −Infinity log leads, or above
            // 70 is treated as an impossible set of measurements and aborts.
            if (bf.isNaN() || bf <= 0.0 || bf > 70) error("这组围度算不出合理体脂，检查一下腰围颈围是不是填反了")
            "体脂率约 ${g(bf)}%　脂肪重约 ${g(bf / 100 * 0)}（要算脂肪重量请用体重那一项）" +
                "　参考：男 ${g(10)}–${g(20)}%、女 ${g(18)}–${g(28)}% 为常见区间"
        })

        add(h("whtr", "腰臀比", "腰围 ÷ 臀围",
            arrayOf(
                FieldSpec.Text("腰围（厘米）", "82"),
                FieldSpec.Text("臀围（厘米）", "95"),
            ),
        ) {
            // The ratio is shown to two decimals and the risk text switches only strictly above
            // 0.90; the defaults give 82 / 95 ≈ 0.86.
            val r = p("腰围（厘米）") / p("臀围（厘米）")
            "腰臀比 ${g(r, 2)}　" + if (r > 0.90) "按 WHO 口径属于中心性肥胖风险线以上" else "在风险线以下"
        })

        // ── 理想体重 ──
        add(h("ideal-weight", "理想体重（三种公式）", "Devine / Hamwi / Robinson",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("身高（厘米）", "175"),
            ),
        ) {
            val male = text("性别").startsWith("男")
            // Inches above five feet: 175 cm / 2.54 ≈ 68.9 in, minus 60, is 8.9; devFormula clamps
            // a negative value to 0, so anyone at or below 152.4 cm gets the bare base weight.
            val inch = p("身高（厘米）") / 2.54 - 60
            // Devine for a man at 175 cm: 50 + 2.3 × 8.9 ≈ 70.5 kg.
            val devine = devFormula(inch, if (male) 50.0 else 45.5, 2.3)
            // Hamwi and Robinson differ from Devine only in base weight and per-inch step, each
            // with separate male and female values.
            val hamwi = devFormula(inch, if (male) 48.0 else 45.5, if (male) 2.7 else 2.2)
            val robinson = devFormula(inch, if (male) 52.0 else 49.0, if (male) 1.9 else 1.7)
            "Devine ${g(devine)} 公斤　Hamwi ${g(hamwi)}　Robinson ${g(robinson)}"
        })

        // ── 心率 ──
        add(h("maxhr", "最大心率与靶心率", "Tanaka 公式 208−0.7×年龄，再给五个区间",
            arrayOf(
                FieldSpec.Text("年龄", "30"),
                FieldSpec.Text("静息心率（可填 60）", "62"),
            ),
        ) {
            val age = p("年龄")
            val rest = p("静息心率（可填 60）")
            // For age 30 the maximum is 208 − 21 = 187; the zones then use the entered resting
            // rate through maxHrZone, not plain percentages of the maximum.
            val max = 208.0 - 0.7 * age
            "最大心率约 ${g(max)}　燃脂 ${maxHrZone(rest, max, 0.50, 0.70)}　" +
                "有氧 ${maxHrZone(rest, max, 0.70, 0.80)}　耐力 ${maxHrZone(rest, max, 0.80, 0.90)}　" +
                "无氧 ${maxHrZone(rest, max, 0.90, 1.0)}（储备心率法）"
        })

        // ── 力量 ──
        add(h("one-rep", "极限重量（1RM）", "Epley / Brzycki / Lombardi 三种估算",
            arrayOf(
                FieldSpec.Text("举起重量（公斤）", "60"),
                FieldSpec.Text("做了几个", "8"),
            ),
        ) {
            val w = p("举起重量（公斤）")
            val reps = p("做了几个")
            // Rep counts above 12 abort, while 12 itself is accepted.
            if (reps > 12) error("超过 12 次的估算误差很大，用较轻重量少次数测更准")
            // Defaults 60 kg × 8 reps: Epley 60 × (1 + 8/30) = 76, Brzycki 60 × 36 / 29 ≈ 74.5 and
            // Lombardi 60 × 8^0.1 ≈ 73.9.
            val epley = w * (1 + reps / 30)
            // The denominator 37 − reps would reach zero only at 37 reps, which the 12-rep limit
            // already rules out.
            val brzycki = w * 36 / (37 - reps)
            val lombardi = w * reps.pow(0.10)
            "Epley ${g(epley)}　Brzycki ${g(brzycki)}　Lombardi ${g(lombardi)}"
        })

        // ── 跑步 ──
        add(h("vo2-cooper", "最大摄氧量（Cooper 12 分钟跑）", "VO₂max = (距离米 − 504.9) / 44.73",
            arrayOf(FieldSpec.Text("12 分钟跑了多少米", "2600")),
        ) {
            val dist = p("12 分钟跑了多少米")
            // For 2600 m: (2600 − 504.9) / 44.73 ≈ 46.84. The pace shown is 12 minutes / distance
            // in kilometres.
            val vo2 = (dist - 504.9) / 44.73
            "VO₂max 约 ${g(vo2, 2)} ml/kg/min　配速 ${g(12000 / dist, 2)} 分钟/公里"
        })

        add(h("run-pace", "配速与目标完赛", "给定配速算完赛，或反过来",
            arrayOf(
                FieldSpec.Text("目标距离（公里）", "42.195"),
                FieldSpec.Text("目标完赛时间（分钟）", "300"),
            ),
        ) {
            val km = p("目标距离（公里）")
            val minutes = p("目标完赛时间（分钟）")
            // Pace is minutes per km; its whole part and its fraction × 60 are printed as minutes
            // and seconds, both truncated, so 300 min over 42.195 km is 7.11 and prints 7'6".
            val pace = minutes / km
            "需要配速 ${pace.toInt()}'${((pace - pace.toInt()) * 60).toInt()}\"/公里　时速 ${g(km / (minutes / 60), 2)} km/h　每 5 公里 ${g(5 * pace)} 分钟"
        })

        add(h("run-cal", "跑步热量", "大约 1 大卡/公斤/公里（含后过量氧耗粗算）",
            arrayOf(
                FieldSpec.Text("体重（公斤）", "65"),
                FieldSpec.Text("跑了多少公里", "8"),
            ),
        ) {
            val w = p("体重（公斤）")
            val km = p("跑了多少公里")
            // One kcal per kg per km: 65 × 8 = 520 kcal. The fat figure uses 7700 kcal per kg
            // scaled to grams, about 67.5 g, and the walking distance assumes 0.78 kcal per kg per
            // km, about 10.3 km.
            val kcal = w * km
            "约 ${g(kcal)} 大卡　合 ${g(kcal / 7700 * 1000)} 克脂肪　" +
                "需要走 ${g(kcal / (0.78 * w))} 公里才抵得上"
        })

        // ── 日常 ──
        add(h("water", "每天饮水量", "30–35 毫升/公斤 + 运动补液",
            arrayOf(
                FieldSpec.Text("体重（公斤）", "65"),
                FieldSpec.Text("每天运动（分钟）", "45"),
            ),
        ) {
            val w = p("体重（公斤）")
            val ex = p("每天运动（分钟）")
            // 30–35 ml per kg plus 400–600 ml for every 30 minutes of exercise: 65 kg and 45 min
            // give 1950 + 600 = 2550 up to 2275 + 900 = 3175 ml, about 10.2 cups.
            val low = 30 * w + ex / 30 * 400
            val high = 35 * w + ex / 30 * 600
            "大约 ${g(low)}–${g(high)} 毫升　合 ${g(low / 250)} 杯（250 毫升）"
        })

        add(h("sleep-cycle", "几点睡才起得来", "90 分钟一轮，倒推该几点躺下",
            arrayOf(
                FieldSpec.Text("必须起床的时刻（如 7:10）", "7:10"),
                FieldSpec.Text("要睡几轮", "5"),
            ),
        ) {
            val wake = clockMin(text("必须起床的时刻（如 7:10）"))
            // toInt truncates, so 4.9 cycles count as 4.
            val cycles = p("要睡几轮").toInt()
            // Counting back 90 minutes per cycle can go below midnight, since 7:10 is 430 and five
            // cycles are 450, giving −20; (x % 1440 + 1440) % 1440 in the output wraps that to
            // 1420, which is 23:40, before fmtMin.
            val sleep = wake - cycles * 90
            "睡 $cycles 轮 = ${g(cycles * 1.5)} 小时　应在 ${fmtMin((sleep % 1440 + 1440) % 1440)} 前躺下（再加 15 分钟入睡：${fmtMin(((sleep - 15) % 1440 + 1440) % 1440)}）"
        })

        add(h("due-date", "预产期（Naegele）", "末次月经第一天 +280 天",
            arrayOf(FieldSpec.Text("末次月经第一天（yyyy-MM-dd）", "2026-01-10")),
        ) {
            val c = date(text("末次月经第一天（yyyy-MM-dd）"))
            // Calendar.add carries the 280 days across month and year ends: 2026-01-10 becomes
            // 2026-10-17.
            c.add(Calendar.DAY_OF_YEAR, 280)
            // The date is parsed again because c has already been moved 280 days ahead; since the
            // parsed date is midnight, the part of today already passed is truncated away by
            // daysBetween.
            val days = daysBetween(date(text("末次月经第一天（yyyy-MM-dd）")), Calendar.getInstance())
            "预产期 ${ymd(c)}　今天已经 $days 天（${g(daysBetween(date(text("末次月经第一天（yyyy-MM-dd）")), Calendar.getInstance()) / 7.0)} 周）"
        })

        add(h("ovulate", "排卵日与易孕窗", "周期减 14 天为排卵日，前 5 后 1 为窗口",
            arrayOf(
                FieldSpec.Text("上次月经第一天（yyyy-MM-dd）", "2026-10-01"),
                FieldSpec.Text("平均周期天数", "28"),
            ),
        ) {
            val c = date(text("上次月经第一天（yyyy-MM-dd）"))
            // Cycle length is truncated to whole days.
            val cycle = p("平均周期天数").toInt()
            // Ovulation is cycle − 14 days after the period start, so 2026-10-01 with 28 days
            // gives 10-15.
            c.add(Calendar.DAY_OF_YEAR, cycle - 14)
            // Each window end is a clone, so shifting it leaves c on the ovulation date; the
            // window runs from 5 days before to 1 day after.
            val s = (c.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -5) }
            val e = (c.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
            "下一次排卵日约 ${ymd(c)}　易孕窗 ${ymd(s)} 起至 ${ymd(e)}（周期不规律时只能当参考）"
        })

        add(h("period-next", "下次月经与周期记录", "给起始日和周期长度",
            arrayOf(
                FieldSpec.Text("上次开始（yyyy-MM-dd）", "2026-10-01"),
                FieldSpec.Text("周期天数", "28"),
                FieldSpec.Text("经期天数", "5"),
            ),
        ) {
            val c = date(text("上次开始（yyyy-MM-dd）"))
            val cycle = p("周期天数").toInt()
            val days = p("经期天数").toInt()
            c.add(Calendar.DAY_OF_YEAR, cycle)
            // The start day counts as day one, so the end is days − 1 later: 10-01 + 28 is 10-29,
            // and a 5-day period ends on 11-02.
            val e = (c.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, days - 1) }
            "下一次约 ${ymd(c)} 开始，到 ${ymd(e)} 结束"
        })

        // ── 婴幼儿 ──
        add(h("baby-weight", "婴儿体重增长参考", "出生体重按月龄倍数粗算",
            arrayOf(
                FieldSpec.Text("出生体重（公斤）", "3.3"),
                FieldSpec.Text("现在月龄", "5"),
                FieldSpec.Text("现在体重（公斤）", "7.4"),
            ),
        ) {
            val b = p("出生体重（公斤）")
            val m = p("现在月龄")
            // Current weight is only printed beside the estimate. For 3.3 kg at birth and 5 months
            // the estimate is 3.3 + 3.5 = 6.8 kg, at 8 months 6.8 + 1.5 = 8.3; both branches give
            // b + 3.5 at month 5.
            val w = p("现在体重（公斤）")
            // About 0.7 kg a month up to five months, 0.5 kg a month after that
            val ref = if (m <= 5) b + 0.7 * m else 1.0 * b + 3.5 + (m - 5) * 0.5
            "5 个月前每月约长 0.7 公斤，之后放缓　按公式现在约 ${g(ref)} 公斤　实际 ${g(w)} 公斤（偏了 10% 以上建议儿保测量，别只看这张表）"
        })

        add(h("baby-milk", "奶量粗算", "每公斤 100–150 毫升/天",
            arrayOf(
                FieldSpec.Text("体重（公斤）", "5"),
                FieldSpec.Text("一天喂几次", "6"),
            ),
        ) {
            val w = p("体重（公斤）")
            // Feed count is truncated to Int; with 0 feeds the per-feed division gives Infinity,
            // which g prints as empty.
            val times = p("一天喂几次").toInt()
            "一天 ${g(100 * w)}–${g(150 * w)} 毫升　每次约 ${g(100 * w / times)}–${g(150 * w / times)} 毫升"
        })

        add(h("dose-Clark", "儿童剂量（Clark 体重法）", "成人量 × 体重公斤 ÷ 70",
            arrayOf(
                FieldSpec.Text("成人一次剂量", "10"),
                FieldSpec.Text("孩子体重（公斤）", "18"),
            ),
        ) {
            val adult = p("成人一次剂量")
            val kg = p("孩子体重（公斤）")
            // The adult dose is scaled by weight over 70 kg, in whatever unit it was entered: 10 ×
            // 18 / 70 ≈ 2.6.
            val child = adult * kg / 70
            "按体重法约 ${g(child)}（同单位）　这只是换算，实际用药请看说明书或问医生"
        })

        add(h("dose-Fried", "婴儿剂量（Fried 月龄法）", "成人量 × 月龄 ÷ 150",
            arrayOf(
                FieldSpec.Text("成人一次剂量", "10"),
                FieldSpec.Text("月龄", "8"),
            ),
        ) {
            val adult = p("成人一次剂量")
            // The adult dose is scaled by age in months over 150: 10 × 8 / 150 ≈ 0.53.
            val age = p("月龄")
            "按月龄法约 ${g(adult * age / 150)}（同单位）　婴幼儿用药必须由医生或药师定"
        })

        // ── 静脉输液 ──
        add(h("drip", "输液滴速", "毫升/小时 × 滴系数 ÷ 60",
            arrayOf(
                FieldSpec.Text("要输多少毫升", "250"),
                FieldSpec.Text("计划多久输完（小时）", "2"),
                FieldSpec.Text("滴系数（每毫升滴数）", "15"),
            ),
        ) {
            val vol = p("要输多少毫升")
            val hours = p("计划多久输完（小时）")
            // Drops per minute = ml × drops per ml / minutes: 250 × 15 / 120 ≈ 31.3; the second
            // figure is the hours that 500 ml takes at the same 125 ml/h, so 4.
            val drip = p("滴系数（每毫升滴数）")
            "每分钟约 ${g(vol * drip / (60 * hours))} 滴　每 500 毫升要 ${g(500 / (vol / hours))} 小时"
        })

        // ── 血压血糖 ──
        add(h("bp-cat", "血压分级", "按中国高血压指南的区间给结论",
            arrayOf(
                FieldSpec.Text("收缩压（高压）", "128"),
                FieldSpec.Text("舒张压（低压）", "82"),
            ),
        ) {
            val sys = p("收缩压（高压）")
            val dia = p("舒张压（低压）")
            // Grades are checked from the most severe down and either reading alone can raise the
            // grade, so 128/92 is 1 级 through the diastolic value; the low-pressure branch is
            // reached only when no high threshold matched.
            val cat = when {
                sys >= 180 || dia >= 110 -> "3 级（重度），尽快就医"
                sys >= 160 || dia >= 100 -> "2 级，建议门诊评估"
                sys >= 140 || dia >= 90 -> "1 级，建议门诊评估"
                sys >= 130 || dia >= 85 -> "正常高值，注意生活方式"
                sys < 90 || dia < 60 -> "偏低，若有头晕乏力请就医"
                else -> "正常"
            }
            "血压 ${g(sys)}/${g(dia)}　$cat　脉压差 ${g(sys - dia)}"
        })

        add(h("glucose", "血糖与糖化对照", "空腹分级 + HbA1c 换算平均血糖",
            arrayOf(
                FieldSpec.Text("空腹血糖（mmol/L）", "5.8"),
                FieldSpec.Text("糖化血红蛋白（%，可填 0 表示不知道）", "0"),
            ),
        ) {
            val fasting = p("空腹血糖（mmol/L）")
            val hb = p("糖化血红蛋白（%，可填 0 表示不知道）")
            // The checks run ≥ 7.0, then ≥ 6.1, then < 3.9, so the default 5.8 falls through to
            // 正常范围.
            val a = when {
                fasting >= 7.0 -> "达到糖尿病诊断线，请就医复查"
                fasting >= 6.1 -> "空腹血糖受损"
                fasting < 3.9 -> "偏低，注意低血糖"
                else -> "正常范围"
            }
            // HbA1c of 0 or less skips the conversion; otherwise the average is (30 × A1c − 46) /
            // 18 mmol/L, so 6% gives 134 / 18 ≈ 7.44.
            val extra = if (hb > 0) "　糖化 ${g(hb)}% 对应平均血糖约 ${g((30 * hb - 46) / 18, 2)} mmol/L" else ""
            "空腹 ${g(fasting)} mmol/L：$a$extra　（诊断要医院复查，这里只做口径换算）"
        })

        // ── 血脂 ──
        add(h("lipid", "血脂四项怎么看", "给出总胆固醇/甘油三酯/HDL，算 LDL 与比值",
            arrayOf(
                FieldSpec.Text("总胆固醇（mmol/L）", "4.9"),
                FieldSpec.Text("甘油三酯（mmol/L）", "1.4"),
                FieldSpec.Text("高密度 HDL（mmol/L）", "1.2"),
            ),
        ) {
            val tc = p("总胆固醇（mmol/L）")
            val tg = p("甘油三酯（mmol/L）")
            val hdl = p("高密度 HDL（mmol/L）")
            // LDL = TC − HDL − TG / 2.2 only while TG is below 4.5; otherwise NaN, which g prints
            // as empty. The defaults give 4.9 − 1.2 − 0.636 ≈ 3.06.
            val ldl = if (tg < 4.5) tc - hdl - tg / 2.2 else Double.NaN
            "低密度 LDL 约 ${g(ldl, 2)} mmol/L（Friedewald 公式，甘油三酯≥4.5 时不适用）　总胆固醇/HDL 比值 ${g(tc / hdl, 2)}"
        })

        add(h("alcohol", "酒精代谢时间", "按 0.1–0.15 g/L/小时清除",
            arrayOf(
                FieldSpec.Text("喝了多少毫升纯酒精（如 50 度白酒 100 毫升 = 50 毫升纯酒精）", "40"),
                FieldSpec.Text("体重（公斤）", "65"),
                FieldSpec.Text("性别", "男"),
            ),
        ) {
            val ml = p("喝了多少毫升纯酒精（如 50 度白酒 100 毫升 = 50 毫升纯酒精）")
            val w = p("体重（公斤）")
            val male = text("性别").startsWith("男")
            // Ethanol is taken as 0.8 g per ml.
            val grams = ml * 0.8
            // Grams over kg × body-water share (0.68 for men, 0.55 otherwise) give g per litre,
            // and the × 1000 / 1000 leaves the value unchanged: 32 g / 44.2 ≈ 0.724 g/L.
            val bac = grams / (w * (if (male) 0.68 else 0.55)) * 1000 / 1000
            // Hours to clear at 0.12 g/L per hour: 0.724 / 0.12 ≈ 6.0.
            val hours = bac / 0.12
            "血液浓度峰值约 ${g(bac, 3)} g/L　按每小时降 0.12 计约 ${g(hours)} 小时代谢完（个体差异大，开车请以检测为准）"
        })

        add(h("bac", "能不能开车（酒精估算）", "对照 20mg/100mL 与 80mg/100mL 两条线",
            arrayOf(
                FieldSpec.Text("喝的纯酒精（克）", "30"),
                FieldSpec.Text("体重（公斤）", "65"),
                FieldSpec.Text("过了多少小时", "4"),
                FieldSpec.Text("性别", "男"),
            ),
        ) {
            val grams = p("喝的纯酒精（克）")
            val w = p("体重（公斤）")
            val h = p("过了多少小时")
            val male = text("性别").startsWith("男")
            // The hourly elimination of 12 is subtracted from the estimated peak. For 30 g, 65 kg
            // and male after 4 h: 67.9 − 48 ≈ 19.9.
            val bac = grams / (w * (if (male) 0.68 else 0.55)) * 100 - 12 * h
            // Flooring at zero keeps a long wait from printing a negative concentration; the
            // verdict then tests 80 before 20.
            val mgL = bac.coerceAtLeast(0.0) // mg/100mL
            val verdict = when {
                mgL >= 80 -> "达到醉驾口径，绝对不能开车"
                mgL >= 20 -> "达到饮酒驾车口径"
                else -> "在 20mg/100mL 以下，但仍建议再等一会儿"
            }
            "估算约 ${g(mgL)} mg/100mL　$verdict"
        })

        add(h("caffeine", "咖啡因半衰", "按 5 小时半衰期算剩余",
            arrayOf(
                FieldSpec.Text("喝了多少毫克咖啡因（一杯美式约 150）", "200"),
                FieldSpec.Text("过了多少小时", "6"),
                FieldSpec.Text("想入睡时体内不超过（毫克）", "100"),
            ),
        ) {
            val dose = p("喝了多少毫克咖啡因（一杯美式约 150）")
            val h = p("过了多少小时")
            val limit = p("想入睡时体内不超过（毫克）")
            val halfLife = 5.0
            // Exponential decay with a 5-hour half-life: 200 × 0.5^(6/5) ≈ 87.1 mg.
            val remaining = dose * 0.5.pow(h / halfLife)
            // Hours until the remainder reaches the limit = half-life × log2(remaining / limit);
            // the ratio is floored at 1.01, so when the level is already under the limit the wait
            // shows about 0.07 h instead of a negative time.
            val sleepIn = halfLife * ln(max(remaining / limit, 1.01)) / ln(2.0)
            "现在体内约 ${g(remaining)} 毫克　还要再等约 ${g(sleepIn)} 小时才降到 ${g(limit)} 毫克以下"
        })

        // ── 抽烟 ──
        add(h("smoke-cost", "抽烟一年花多少", "包数 × 单价 × 365",
            arrayOf(
                FieldSpec.Text("一天几包", "1"),
                FieldSpec.Text("一包多少钱", "25"),
                FieldSpec.Text("打算抽多少年", "10"),
            ),
        ) {
            val packs = p("一天几包")
            val price = p("一包多少钱")
            val years = p("打算抽多少年")
            // 365 days of packs × price: 1 × 25 × 365 = 9125 a year; the savings text uses year ×
            // ((1.03^n − 1) / 0.03), one deposit a year at 3%, about 104,600 for 10 years.
            val year = packs * price * 365
            "一年 ${g(year)} 元　$years 年 ${g(year * years)} 元（这钱按 3% 年化成定投，$years 年后约 ${g(year * ((1.03.pow(years) - 1) / 0.03))} 元）"
        })

        add(h("quit-smoke", "戒烟后身体恢复时间表", "按公开口径列出恢复节点",
            arrayOf(FieldSpec.Text("已经戒了多少天", "10")),
        ) {
            // The days figure is only echoed after a fixed timeline text and does not select a
            // stage.
            val days = p("已经戒了多少天")
            val stages = "第 1 天：心率血压开始回落　第 2 周：循环和肺功能改善　第 1–9 月：咳嗽气短减少　第 1 年：冠心病风险约减半　第 5 年：中风风险接近不吸烟者　第 10 年：肺癌死亡风险约减半"
            "$stages。你已坚持 ${g(days)} 天。"
        })

        // ── 运动 ──
        add(h("heart-rate-reserve", "储备心率法配速", "给静息与最大心率，出各区间",
            arrayOf(
                FieldSpec.Text("静息心率", "62"),
                FieldSpec.Text("最大心率（不填可留默认）", "190"),
            ),
        ) {
            val rest = p("静息心率")
            // The maximum rate must hold a number like any other field; each zone is rest +
            // reserve × fraction, so 62 and 190 at 0.5–0.6 give 126–138.8.
            val max = p("最大心率（不填可留默认）")
            "很轻 ${rhrZone(rest, max, 0.50, 0.60)}　轻 ${rhrZone(rest, max, 0.60, 0.70)}　" +
                "中 ${rhrZone(rest, max, 0.70, 0.80)}　大 ${rhrZone(rest, max, 0.80, 0.90)}　" +
                "极限 ${rhrZone(rest, max, 0.90, 1.0)}"
        })

        add(h("steps-km", "步数换算距离", "步长 = 身高 × 0.45",
            arrayOf(
                FieldSpec.Text("步数", "8000"),
                FieldSpec.Text("身高（厘米）", "170"),
            ),
        ) {
            val steps = p("步数")
            val h = p("身高（厘米）")
            // Stride is 0.45 × height, and dividing centimetres by 100,000 yields km, so 170 cm is
            // 0.000765 km per step and 8000 steps are 6.12 km.
            val stride = 0.45 * h / 100000 // km
            val km = steps * stride
            // The product works out to km × height × 0.05: 6.12 × 170 × 0.05 ≈ 52 kcal.
            val cal = km * h * 0.5 / 100 * 10
            "约 ${g(km, 2)} 公里　消耗约 ${g(cal)} 大卡（粗算）"
        })

        add(h("stairs", "爬楼消耗", "按体重与层数估算",
            arrayOf(
                FieldSpec.Text("体重（公斤）", "65"),
                FieldSpec.Text("爬了几层", "20"),
            ),
        ) {
            val w = p("体重（公斤）")
            val floors = p("爬了几层")
            // 0.04 kcal per kg per floor: 65 × 20 × 0.04 = 52 kcal; the walking equivalent is 0.15
            // min per floor, so 3 min.
            val cal = w * floors * 0.004 * 10
            "约 ${g(cal)} 大卡（每层约 0.15 分钟，相当于慢走 ${g(0.15 * floors)} 分钟）"
        })

        add(h("plank", "平板支撑评分", "按性别年龄给参考区间",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("年龄", "30"),
                FieldSpec.Text("能撑多少秒", "90"),
            ),
        ) {
            val male = text("性别").startsWith("男")
            val age = p("年龄")
            val sec = p("能撑多少秒")
            // The reference starts at 120 s for men and 80 s otherwise at age 20 and falls 1.2 s
            // per year, so age 30 gives 108; below 20 it rises above the start.
            val ref = (if (male) 120.0 else 80.0) - (age - 20) * 1.2
            // The verdict compares against the unfloored reference, while the text shows it
            // floored at 30 s.
            val level = if (sec >= ref) "高于参考" else "低于参考，可以从每次 20 秒、做 4 组开始"
            "同年龄段参考约 ${g(max(ref, 30.0))} 秒　你 ${g(sec)} 秒，$level"
        })

        // ── 穿衣码数 ──
        add(h("shoes-size", "脚长对鞋码", "脚长毫米对照欧码/英码/美码",
            arrayOf(FieldSpec.Text("脚长（毫米）", "250")),
        ) {
            val mm = p("脚长（毫米）")
            // EU size is mm / 6.667, so 250 mm gives 37.5; UK and US take the length in inches × 3
            // minus 22 and 20.5, so 9.84 in gives 29.5 − 22 = 7.5 UK and 9.0 US.
            val eu = mm / 6.667
            val uk = mm / 25.4 * 3 - 22.0 // men's UK
            val us = mm / 25.4 * 3 - 20.5 // men's US
            "欧码约 ${g(eu)}　英码（男）约 ${g(uk)}　美码（男）约 ${g(us)}　（各品牌偏差不小，试穿为准）"
        })

        add(h("ring-size", "戒指尺寸", "指围毫米对照号数",
            arrayOf(FieldSpec.Text("指围（毫米）", "58")),
        ) {
            val girth = p("指围（毫米）")
            // Diameter is girth / π, so 58 mm is 18.46 mm; the 港号 steps 0.83 mm of girth from 36
            // (≈ 26.5) and the US size 0.81 mm of diameter from 11.5 (≈ 8.6).
            val containing = girth / Math.PI // mm
            "直径约 ${g(containing, 2)} 毫米　对应港号约 ${g((girth - 36) / 0.83)}　美码约 ${g((containing - 11.5) / 0.81)}"
        })

        add(h("dress-size", "服装尺码对照", "胸围腰围臀围给 S/M/L 参考",
            arrayOf(
                FieldSpec.Text("胸围（厘米）", "92"),
                FieldSpec.Text("腰围（厘米）", "76"),
                FieldSpec.Text("臀围（厘米）", "96"),
            ),
        ) {
            val chest = p("胸围（厘米）")
            val waist = p("腰围（厘米）")
            // All three measurements go through the same cupSize table, waist shifted up 12 cm and
            // hip down 4: 92 gives M, 76 + 12 = 88 gives S and 96 − 4 = 92 gives M.
            val hip = p("臀围（厘米）")
            "按胸围 ${cupSize(chest)}　按腰围 ${cupSize(waist + 12)}　按臀围 ${cupSize(hip - 4)}"
                .let { "$it　（取最接近的那一档，版型差异大时看具体尺码表）" }
        })

        // ── 体温血氧 ──
        add(h("temp-cat", "体温分级", "腋下温度按发热口径分级",
            arrayOf(FieldSpec.Text("体温（摄氏度）", "37.4")),
        ) {
            val t = p("体温（摄氏度）")
            // The hottest band is tested first and each bound belongs to the hotter band, so 37.3
            // is 低热 and 38.1 中度; below 36.0 is reached only when no fever band matched.
            val cat = when {
                t >= 39.1 -> "高热，建议就医"
                t >= 38.1 -> "中度发热"
                t >= 37.3 -> "低热"
                t < 36.0 -> "偏低，注意保暖并复测"
                else -> "正常范围"
            }
            "体温 ${g(t)}℃　$cat"
        })

        add(h("spo2", "血氧参考", "95% 以上为常见正常区间",
            arrayOf(FieldSpec.Text("血氧饱和度（%）", "97")),
        ) {
            val s = p("血氧饱和度（%）")
            // Below 90 is checked first, then below 95; 95 and above is the normal text.
            val cat = when {
                s < 90 -> "明显偏低，建议尽快就医"
                s < 95 -> "偏低，若有气促请就医"
                else -> "在常见正常区间"
            }
            "血氧 ${g(s)}%　$cat"
        })

        add(h("peak-flow", "呼气峰流速预计值", "按身高年龄粗估",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("身高（厘米）", "175"),
                FieldSpec.Text("年龄", "30"),
            ),
        ) {
            val male = text("性别").startsWith("男")
            val h = p("身高（厘米）")
            val age = p("年龄")
            // The formula is linear in height and age with separate male and female coefficients;
            // male defaults give 7.31 × 175 − 4.54 × 30 − 42.3 ≈ 1100.8 L/min.
            val pef = if (male) 7.31 * h - 4.54 * age - 42.3 else 4.20 * h - 2.89 * age + 27.9
            "预计约 ${g(pef)} 升/分　实测低于预计值 80% 时按医嘱处理"
        })

        add(h("waist-risk", "腹型肥胖判定", "男 ≥85cm、女 ≥80cm（中国口径）",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("腰围（厘米）", "88"),
            ),
        ) {
            val male = text("性别").startsWith("男")
            val w = p("腰围（厘米）")
            // The line is 85 cm for men and 80 otherwise; a waist exactly on it counts as reaching
            // it, over by 0 cm.
            val limit = if (male) 85.0 else 80.0
            if (w >= limit) "达到腹型肥胖线（超 ${g(w - limit)} 厘米）"
            else "未达线，还差 ${g(limit - w)} 厘米"
        })

        add(h("protein-intake", "每天该吃多少蛋白", "按体重与运动量给克数",
            arrayOf(
                FieldSpec.Text("体重（公斤）", "65"),
                FieldSpec.Text("目标（普通 / 减脂保肌 / 增肌 / 耐力）", "增肌"),
            ),
        ) {
            val w = p("体重（公斤）")
            val goal = text("目标（普通 / 减脂保肌 / 增肌 / 耐力）")
            // Goals are matched by prefix, and anything that starts with none of the three named
            // goals, including 增肌 and an empty field, gets 1.8 g/kg: 65 kg gives 117 g, about 29 g
            // per meal over four.
            val protein = when {
                goal.startsWith("普通") -> 1.0
                goal.startsWith("减脂") -> 1.6
                goal.startsWith("耐力") -> 1.4
                else -> 1.8
            } * w
            "每天约 ${g(protein)} 克蛋白　分 3–4 餐，每餐 ${g(protein / 4)} 克左右更好吸收"
        })

        add(h("bmr-harris", "基础代谢（Harris-Benedict 修订）", "罗尼-比尔德曼修订版",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("年龄", "30"),
                FieldSpec.Text("身高（厘米）", "170"),
                FieldSpec.Text("体重（公斤）", "65"),
            ),
        ) {
            // Each branch reads the fields itself; male defaults give 88.362 + 870.8 + 815.8 −
            // 170.3 ≈ 1604.7 kcal.
            val bmr = if (text("性别").startsWith("男"))
                88.362 + 13.397 * p("体重（公斤）") +
                    4.799 * p("身高（厘米）") -
                    5.677 * p("年龄")
            else
                447.593 + 9.247 * p("体重（公斤）") +
                    3.098 * p("身高（厘米）") -
                    4.330 * p("年龄")
            "基础代谢约 ${g(bmr)} 大卡/天（与 Mifflin 公式差 5% 以内属正常）"
        })

        // ── 体成分 ──
        add(h("bodywater", "体液量估算", "男性约 60%、女性约 50% 体重",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("体重（公斤）", "65"),
            ),
        ) {
            val w = p("体重（公斤）")
            // The share is 60% of weight for men and 50% otherwise, with one kilogram counted as
            // one litre, so 65 kg gives 39 L.
            val ratio = if (text("性别").startsWith("男")) 0.6 else 0.5
            "约 ${g(w * ratio)} 升　儿童与肌肉量高者偏上限"
        })

        add(h("calorie-deficit", "减重要多久", "1 公斤脂肪约 7700 大卡",
            arrayOf(
                FieldSpec.Text("现在体重（公斤）", "78"),
                FieldSpec.Text("目标体重（公斤）", "70"),
                FieldSpec.Text("每天热量缺口（大卡）", "400"),
            ),
        ) {
            val lose = p("现在体重（公斤）") - p("目标体重（公斤）")
            // A target at or above the current weight aborts before any division.
            if (lose <= 0) error("目标体重要比现在低才有得减")
            // 7700 kcal per kg over the daily deficit: 8 kg × 7700 / 400 = 154 days, 22 weeks.
            val days = lose * 7700 / p("每天热量缺口（大卡）")
            "要减 ${g(lose)} 公斤　按每天缺口 ${g(p("每天热量缺口（大卡）"))} 大卡约需 ${g(days)} 天（${g(lose * 7700 / p("每天热量缺口（大卡）") / 7)} 周）　每周超过 1 公斤通常掉的是水和肌肉"
        })

        add(h("food-swap", "主食替换换算", "生米 / 熟饭 / 面粉 / 面条 的热量对齐",
            arrayOf(FieldSpec.Text("想吃多少克熟米饭", "200")),
        ) {
            // Every figure is a fixed ratio of cooked rice weight: 200 g is 1.16 × 200 = 232 kcal,
            // 200 / 2.3 ≈ 87 g raw rice and 200 × 1.15 = 230 g noodles.
            val cook = p("想吃多少克熟米饭")
            "熟米饭 ${g(cook)} 克约 ${g(cook * 1.16)} 大卡　等价生米约 ${g(cook / 2.3)} 克　等价熟面条约 ${g(cook * 1.15)} 克　等价全麦面包约 ${g(1.16 * cook / 2.5 * 100)} 克"
        })

        // ── 泡茶冲咖啡 ──
        add(h("tea-temp", "泡茶水温", "按茶类给常见水温与投茶量",
            arrayOf(
                FieldSpec.Text("茶类（绿茶 / 白茶 / 乌龙 / 普洱 / 红茶）", "绿茶"),
                FieldSpec.Text("壶容量（毫升）", "150"),
            ),
        ) {
            val kind = text("茶类（绿茶 / 白茶 / 乌龙 / 普洱 / 红茶）")
            val ml = p("壶容量（毫升）")
            // Tea type is matched by its first character, and unknown text falls to the 红茶 branch;
            // leaf grams are pot volume over the ratio, so green tea in 150 ml is 150 / 50 = 3 g.
            when {
                kind.startsWith("绿") -> "水温 ${g(80)}℃ 左右，投茶约 ${g(ml / 50)} 克（1:50），第一泡 30–45 秒"
                kind.startsWith("白") -> "新白茶 ${g(90)}℃、老白茶 ${g(100)}℃ 煮更好，投茶约 ${g(ml / 45)} 克"
                kind.startsWith("乌") -> "沸水 ${g(100)}℃，投茶约 ${g(ml / 25)} 克（1:25），前三泡 10–20 秒"
                kind.startsWith("普") -> "沸水 ${g(100)}℃ 洗一遍再泡，投茶约 ${g(ml / 22)} 克"
                else -> "红茶 ${g(90)}℃ 左右，投茶约 ${g(ml / 40)} 克，别闷太久会涩"
            }
        })

        add(h("coffee-ratio", "手冲粉水比", "按杯量反推粉量",
            arrayOf(
                FieldSpec.Text("想喝多少毫升", "300"),
                FieldSpec.Text("粉水比（如 15 表示 1:15）", "15"),
            ),
        ) {
            val water = p("想喝多少毫升")
            // Coffee grams = water / ratio, 300 / 15 = 20 g; the pour is split into three equal
            // stages of 100 ml.
            val ratio = p("粉水比（如 15 表示 1:15）")
            "需要咖啡粉约 ${g(water / ratio)} 克　水温 88–92℃　分三段注水，每段约 ${g(water / 3)} 毫升"
        })

        add(h("sourdough", "面包含水率", "水量 ÷ 面粉（烘焙百分比）",
            arrayOf(
                FieldSpec.Text("面粉（克）", "500"),
                FieldSpec.Text("水（克）", "350"),
            ),
        ) {
            val flour = p("面粉（克）")
            val water = p("水（克）")
            // Baker's percentage is water / flour × 100, so 350 / 500 gives 70%; the wet-dough
            // text applies only strictly above 0.75.
            val r = water / flour * 100
            "含水率 ${g(r)}%　白面包 65–70%、欧包 75% 以上；这个含水率" + (if (water / flour > 0.75) "偏湿，需要折叠面筋" else "好上手")
        })

        // ── 意面 & 烤肉 ──
        add(h("pasta-ratio", "意面与酱比例", "按人份给面、酱、盐",
            arrayOf(FieldSpec.Text("几个人吃", "3")),
        ) {
            // Every quantity scales with the number of people: 100 g pasta, 1.2 L water, 12 g salt
            // and 120 ml sauce each.
            val k = p("几个人吃")
            "干意面约 ${g(k * 100)} 克　煮面水 ${g(k * 1.2)} 升、盐每升 ${g(10)} 克（约 ${g(k * 12)} 克盐）　酱汁按 ${g(k * 120)} 毫升准备"
        })

        add(h("roast-time", "烤肉时间", "按重量与温度粗算（每 500 克计时）",
            arrayOf(
                FieldSpec.Text("肉重（克）", "1500"),
                FieldSpec.Text("烤箱温度（摄氏度）", "180"),
            ),
        ) {
            val w = p("肉重（克）")
            val temp = p("烤箱温度（摄氏度）")
            // The temperature factor is 0.8 at 200 °C and above, 1.0 from 170 up to 200 and 1.3
            // below 170.
            val factor = if (temp >= 200) 0.8 else if (temp >= 170) 1.0 else 1.3
            // 30 minutes per 500 g times the factor: 1500 g at 180 °C gives 90 min.
            val min = w / 500 * 30 * factor
            "约 ${g(min)} 分钟（每 500 克 30 分钟 × 温度系数）　中心温度到 74℃ 以上才安全，最好用探针确认"
        })

        // ── 米饭 & 蛋 ──
        add(h("rice-water", "煮饭加水", "米水体积比",
            arrayOf(
                FieldSpec.Text("米几杯", "2"),
                FieldSpec.Text("想要的口感（软 / 中 / 硬）", "中"),
            ),
        ) {
            val cups = p("米几杯")
            // The water-to-rice ratio is picked by texture prefix, with unknown text taking 中 at
            // 1.3; 2 cups need 2.6 cups, 468 ml at 180 ml per cup.
            val ratio = when {
                text("想要的口感（软 / 中 / 硬）").startsWith("软") -> 1.5
                text("想要的口感（软 / 中 / 硬）").startsWith("硬") -> 1.15
                else -> 1.3
            }
            "加水约 ${g(cups * ratio)} 杯（即 ${g(cups * ratio * 180)} 毫升）　新米少一点、陈米多一点"
        })

        add(h("egg-boil", "煮蛋时间", "按想要的熟度和冰箱取出状态",
            arrayOf(
                FieldSpec.Text("蛋是冷藏还是常温", "冷藏"),
                FieldSpec.Text("熟度（溏心 / 嫩 / 全熟）", "嫩"),
            ),
        ) {
            val cold = text("蛋是冷藏还是常温").startsWith("冷")
            val base = when {
                text("熟度（溏心 / 嫩 / 全熟）").startsWith("溏") -> 6.0
                text("熟度（溏心 / 嫩 / 全熟）").startsWith("全") -> 11.0
                else -> 8.0
            }
            // Cold eggs add half a minute and any other storage text subtracts one, so 嫩 from the
            // fridge is 8.5 min.
            val t = base + if (cold) 0.5 else -0.5
            "水开后下锅煮约 ${g(t)} 分钟，捞出过冷水好剥壳"
        })

        // ── 烘焙单位 ──
        add(h("oven-conv", "烤箱温度互转", "摄氏、华氏、燃气刻度",
            arrayOf(FieldSpec.Text("摄氏度", "180")),
        ) {
            val c = p("摄氏度")
            // Fahrenheit is ×9/5 + 32, so 180 gives 356; the gas mark is (°C − 121) / 14 ≈ 4.2,
            // and the band text switches at 120 and 190.
            val f = c * 9 / 5 + 32
            val gas = (c - 121) / 14
            "${g(f)}℉　燃气刻度约 ${g(gas)}　" +
                (if (c < 120) "低温慢烤" else if (c < 190) "中温，多数烘焙" else "高温，烤上色/披萨")
        })

        add(h("unit-food", "厨房计量互转", "杯、汤匙、茶匙、毫升、克（水）",
            arrayOf(FieldSpec.Text("毫升", "240")),
        ) {
            val ml = p("毫升")
            // Volumes use a 240 ml US cup, a 15 ml tablespoon and a 5 ml teaspoon, and water is
            // counted at 1 g per ml.
            val cups = ml / 240
            val tbsp = ml / 15
            val tsp = ml / 5
            "${g(cups, 2)} 美制杯　${g(tbsp, 1)} 汤匙　${g(tsp, 1)} 茶匙　水约 ${g(ml)} 克"
        })

        // ── 盐 & 盐水 ──
        add(h("salt-pct", "腌渍盐比例", "盐占食材重量的百分比",
            arrayOf(
                FieldSpec.Text("食材（克）", "1000"),
                FieldSpec.Text("想用什么盐比例（%）", "2"),
            ),
        ) {
            val weight = p("食材（克）")
            // Salt = weight × percent / 100, so 1000 g at 2% needs 20 g.
            val pct = p("想用什么盐比例（%）")
            "需要盐 ${g(weight * pct / 100)} 克　1% 偏淡、2% 常见、3% 以上偏咸（泡菜多在中重度）"
        })

        add(h("brine", "盐水浓度", "盐 ÷ 水 与比重",
            arrayOf(
                FieldSpec.Text("盐（克）", "60"),
                FieldSpec.Text("水（毫升）", "1000"),
            ),
        ) {
            val salt = p("盐（克）")
            val water = p("水（毫升）")
            // The percentage counts 1 ml of water as 1 g; the default 60 / 1000 is 6%, above the
            // 3% low-concentration line.
            val pct = salt / water * 100
            "浓度 ${g(pct)}%　" + when {
                salt / water < 0.03 -> "属于低浓度浸泡，适合短时间"
                else -> "偏咸，泡久了会过咸，注意时间"
            }
        })

        // ── 油 ──
        add(h("oil-sprinkle", "控油量", "一勺多少克、一天多少",
            arrayOf(FieldSpec.Text("一天吃了几汤匙油", "4")),
        ) {
            val spoons = p("一天吃了几汤匙油")
            // Each tablespoon counts as 10 g and 90 kcal, so 4 spoons are 40 g and 360 kcal.
            val grams = 10 * spoons
            "约 ${g(grams)} 克油　${g(90 * spoons)} 大卡　中国膳食指南建议每天 25–30 克（约 ${g(2)}–${g(3)} 汤匙）"
        })

        // ── 含糖 ──
        add(h("sugar-can", "含糖量看标签", "克换算成方糖",
            arrayOf(
                FieldSpec.Text("每 100 毫升含糖（克）", "10.6"),
                FieldSpec.Text("这一瓶多少毫升", "500"),
            ),
        ) {
            val per100 = p("每 100 毫升含糖（克）")
            val vol = p("这一瓶多少毫升")
            // Total sugar = per 100 ml × volume / 100, 10.6 × 5 = 53 g, about 11.8 cubes of 4.5 g;
            // the per-100 ml figure in the text is recomputed from the total and so matches the
            // input.
            val total = per100 * vol / 100
            val cubes = total / 4.5
            "这一瓶约 ${g(total)} 克糖，合 ${g(cubes)} 块方糖　每 100 毫升 ${g(total * 100 / vol)} 克（超过 15 克/100 毫升属于高糖饮料）"
        })

        // ── 儿童BMR ──
        add(h("bmr-child", "儿童每日热量", "按年龄与体重的参考区间",
            arrayOf(
                FieldSpec.Text("年龄", "7"),
                FieldSpec.Text("体重（公斤）", "23"),
            ),
        ) {
            val age = p("年龄")
            val w = p("体重（公斤）")
            // Below 10 years the estimate is 1000 + 100 per year, from 10 on it is 1400 + 100 per
            // year past 10; age 7 gives 1700 kcal, 1700 / 23 ≈ 73.9 kcal per kg.
            val cal = when {
                age < 10 -> 1000 + age * 100
                else -> 1400 + (age - 10) * 100
            }
            "每天约 ${g(cal)} 大卡（活动量大的孩子上浮 10–20%）　按体重看是 ${g(cal / w)} 大卡/公斤"
        })

        // ── 更多心率区间 ──
        add(h("heart-zones-220", "220−年龄心率区间", "老口径，和 Tanaka 一起对照",
            arrayOf(FieldSpec.Text("年龄", "30")),
        ) {
            val age = p("年龄")
            // The maximum is 220 − age, 190 at 30, and the zones are plain percentages of it:
            // 114–133, 133–152 and 152–171.
            val max = 220 - age
            "最大心率约 ${g(max)}　燃脂 ${g(0.60 * max)}–${g(max * 0.7)}　有氧 ${g(0.7 * max)}–${g(max * 0.8)}　无氧 ${g(0.8 * max)}–${g(0.9 * max)}（%HRmax 口径）"
        })

        // ── VO₂ 再加公式 ──
        add(h("vo2-jackson", "最大摄氧量（跑台公式）", "Jackson 1.5 英里走跑公式",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("年龄", "30"),
                FieldSpec.Text("体重（公斤）", "65"),
                FieldSpec.Text("跑完用时（分钟）", "12"),
                FieldSpec.Text("心率（次/分）", "150"),
            ),
        ) {
            val male = text("性别").startsWith("男")
            // Weight is turned into pounds because the formula's weight coefficient works in
            // pounds: 65 kg ≈ 143.3 lb.
            val w = p("体重（公斤）") / 0.4536
            val t = p("跑完用时（分钟）")
            val hr = p("心率（次/分）")
            val age = p("年龄")
            // Men add 6.315; the defaults give 132.853 − 11.02 − 11.63 + 6.315 − 39.18 − 23.48 ≈
            // 53.9, and the verdict bounds 45 and 35 are strict.
            val vo2 = 132.853 - 0.0769 * w - 0.3877 * age + (if (male) 6.315 else 0.0) -
                3.2649 * t - 0.1565 * hr
            "VO₂max 约 ${g(vo2, 1)} ml/kg/min　" + when {
                vo2 > 45 -> "属于良好以上"
                vo2 > 35 -> "中等"
                else -> "偏低，可以从每周 3 次有氧开始"
            }
        })

        // ── 体能自测 ──
        add(h("situp-flex", "坐位体前屈评分", "按性别年龄给参考",
            arrayOf(
                FieldSpec.Text("性别", "男"),
                FieldSpec.Text("年龄", "30"),
                FieldSpec.Text("推了多少厘米", "12"),
            ),
        ) {
            val male = text("性别").startsWith("男")
            val age = p("年龄")
            val v = p("推了多少厘米")
            // The reference is 8 cm for men and 14 otherwise, minus 0.15 per year past 20, so 6.5
            // at age 30; meeting it exactly counts as 达标.
            val ref = (if (male) 8.0 else 14.0) - (age - 20) * 0.15
            val level = if (v >= ref) "达标" else "差 ${g(ref - v)} 厘米，每天拉伸 5 分钟见效快"
            "同年龄参考约 ${g(ref)} 厘米　你 ${g(v)} 厘米，$level"
        })

        // ── 体成分再补 ──
        add(h("gpa", "体成分：肌肉量估算", "体重 × (1 − 体脂率) 粗算",
            arrayOf(
                FieldSpec.Text("体重（公斤）", "70"),
                FieldSpec.Text("体脂率（%）", "22"),
            ),
        ) {
            val w = p("体重（公斤）")
            // The percentage becomes a fraction, fat mass is weight × fraction and lean mass the
            // rest: 70 kg at 22% gives 15.4 and 54.6 kg.
            val fatPct = p("体脂率（%）") / 100
            val fat = w * fatPct
            "脂肪约 ${g(fat)} 公斤　去脂体重（肌肉+骨+水）约 ${g(w * (1 - fatPct))} 公斤"
        })

        // ── 儿童 ──
        add(h("med-bmi-child", "儿童 BMI 百分位粗判", "按年龄给大致区间（非诊断）",
            arrayOf(
                FieldSpec.Text("年龄", "8"),
                FieldSpec.Text("身高（厘米）", "128"),
                FieldSpec.Text("体重（公斤）", "28"),
            ),
        ) {
            val weight = p("体重（公斤）")
            val height = p("身高（厘米）") / 100
            // This is the adult kg / m² formula, 28 / 1.28² ≈ 17.09, shown beside a fixed
            // reference range.
            val bmi = weight / height.pow(2)
            "BMI ${g(bmi, 2)}　8 岁儿童大致在 ${g(14)}–${g(18)} 之间属常见区间，超上限建议儿保用生长曲线看（儿童要看百分位，不能套成人标准）"
        })

        // ── 骑行 & 游泳 ──
        add(h("cycle-time", "骑行时间与功率", "按功率和体重估算均速",
            arrayOf(
                FieldSpec.Text("体重（公斤）", "70"),
                FieldSpec.Text("平均功率（瓦）", "150"),
                FieldSpec.Text("骑行距离（公里）", "30"),
            ),
        ) {
            val w = p("体重（公斤）")
            val watts = p("平均功率（瓦）")
            val km = p("骑行距离（公里）")
            // Speed = 25 × (W / (2.5 × kg))^0.4, so exactly 2.5 W/kg gives 25 km/h; 150 W at 70 kg
            // is a ratio of 0.857, about 23.5 km/h, and 30 km take about 76.6 min.
            val kph = 25 * (watts / (2.5 * w)).pow(0.4) // rough road speed
            "大约 ${g(kph)} 公里/小时　需要 ${g(km / kph * 60)} 分钟　功率体重比 ${g(watts / w, 2)} W/kg"
        })

        add(h("swim-pace", "游泳配速", "按 25 米池圈数换算",
            arrayOf(
                FieldSpec.Text("游了多少趟（25 米池）", "40"),
                FieldSpec.Text("用了多少分钟", "35"),
            ),
        ) {
            val lengths = p("游了多少趟（25 米池）")
            val minutes = p("用了多少分钟")
            // Lengths × 25 m in km: 40 lengths are 1 km, so 35 minutes is a pace of 35 min per km
            // and 3.5 min per 100 m.
            val km = lengths * 25 / 1000
            "距离 ${g(km, 2)} 公里　配速 ${g(minutes / km)} 分钟/公里　每 100 米 ${g(minutes / km * 0.1)} 分钟"
        })

        // ── 配速对照 ──
        add(h("pace-table", "配速对照表", "给一个配速，出各距离完赛",
            arrayOf(FieldSpec.Text("配速（每公里几分钟，可带小数）", "5.5")),
        ) {
            // Finish times are pace × distance with 21.0975 km for the half and 42.195 km for the
            // full, so 5.5 gives 232.1 min, about 3.87 h.
            val pace = p("配速（每公里几分钟，可带小数）")
            "5 公里 ${g(5 * pace)} 分　10 公里 ${g(10 * pace)} 分　半马 ${g(21.0975 * pace)} 分　全马 ${g(42.195 * pace)} 分（约 ${g(42.195 * pace / 60, 2)} 小时）"
        })

        // ── 静息心率记录 ──
        add(h("hrv-note", "静息心率趋势", "记几个数看变化",
            arrayOf(FieldSpec.Area("每天晨起心率（换行分隔）", "58\n60\n57\n55\n59")),
        ) {
            // Each line is trimmed and parsed on its own, and lines that are not numbers are
            // skipped rather than failing.
            val values = raw("每天晨起心率（换行分隔）").lineSequence().mapNotNull { it.trim().toDoubleOrNull() }.toList()
            // Requiring two numbers also keeps min and max from throwing on an empty list.
            if (values.size < 2) error("至少记两天")
            val avg = values.average()
            val min = values.min()
            // The last entry is compared with an average that includes itself, and a last value
            // equal to the average takes the higher branch; the defaults average 57.8 and end at
            // 59, so 1.2 higher.
            val max = values.max()
            "平均 ${g(avg)}　最低 ${g(min)}　最高 ${g(max)}　最近一次比平均" +
                (if (values.last() < avg) "低 ${g(avg - values.last())}，状态在变好" else "高 ${g(values.last() - avg)}，注意是不是没恢复")
        })

        // ── 吃药间隔 ──
        add(h("med-reminder", "吃药间隔", "一天几次，几点吃",
            arrayOf(
                FieldSpec.Text("一天吃几次", "3"),
                FieldSpec.Text("第一次几点", "8"),
                FieldSpec.Text("最后一次不晚于几点", "22"),
            ),
        ) {
            // The count is truncated to Int; 0 or less gives an empty range, so no times are
            // listed.
            val times = p("一天吃几次").toInt()
            val first = p("第一次几点")
            val last = p("最后一次不晚于几点")
            // The span is floored at 1 hour, so a last time at or before the first still spreads
            // doses forward from the first.
            val span = (last - first).coerceAtLeast(1.0)
            // Defaults 3 doses between 8 and 22 give a 14 h span, doses at 8, 15 and 22, and an
            // interval of 7 h.
            val list = (0 until times).joinToString("　") { sessionLabel(first, span, times, it) }
            "$list　（间隔约 ${g(span / (times - 1).coerceAtLeast(1))} 小时）"
        })

        // ── 防晒 ──
        add(h("uv-need", "防晒补涂", "SPF 与出汗后的补涂间隔",
            arrayOf(
                FieldSpec.Text("SPF 值", "50"),
                FieldSpec.Text("户外暴汗（是 / 否）", "否"),
            ),
        ) {
            val spf = p("SPF 值")
            // SPF × 15 minutes, so 50 gives 750 minutes, and the figure printed as a multiple is
            // that time in hours, 12.5.
            val minutes = spf * 15.0
            val hours = minutes / 60.0
            "理论防护时长约 ${g(hours)} 倍于不涂（约 ${g(minutes)} 分钟口径）　" +
                (if (text("户外暴汗（是 / 否）").startsWith("是")) "出汗会带走，建议每 40–60 分钟补涂" else "每 2 小时补涂一次") +
                "　用量要够：脸加脖子约一元硬币大小"
        })

        // ── 隐形眼镜 ──
        add(h("contact-lens", "隐形眼镜剩余天数", "抛期与开封日",
            arrayOf(
                FieldSpec.Text("抛期（日 / 双周 / 月 / 季）", "月"),
                FieldSpec.Text("已经戴了多少天", "12"),
            ),
        ) {
            val period = text("抛期（日 / 双周 / 月 / 季）")
            val used = p("已经戴了多少天")
            // The period is matched by prefix, 日 1, 双 14 and 季 90 days, with anything else 30;
            // worn days at or beyond that total count as expired.
            val total = when {
                period.startsWith("日") -> 1.0
                period.startsWith("双") -> 14.0
                period.startsWith("季") -> 90.0
                else -> 30.0
            }
            if (used >= total) "已经到期，该换了（超过抛期继续戴风险明显上升）"
            else "还能戴约 ${g(total - used)} 天"
        })
    }
}
