/*
 * Builds the CALC category's tool list. Most entries go through t: each is a lambda over Inputs
 * that reads its fields by the same label strings its FieldSpecs declare, rejects bad input with
 * require or error, and returns the result text, usually assembled with buildString and formatted
 * by money and y. The age, sleep, step-log and temperature-log entries go through live, which
 * hosts a composable page instead. AgeBody and SleepBody register a one-second ticker, recompute
 * their figures from the current clock on each recomposition, and pass the results to composables
 * in sibling files that also edit their state holders directly.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.liveTool
import com.calnenor.toolbox.ui.rememberTicker
import com.calnenor.toolbox.ui.textTool
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Takes radians and returns sin over cos. Eval calls tan unqualified and does not import
 * kotlin.math.tan, so that call resolves to this package-level function.
 */
internal fun tan(x: Double) = kotlin.math.sin(x) / kotlin.math.cos(x)

/**
 * Calculator tools of the CALC category.
 */
object CalcTools {

    // In every lambda below, indexOf is given the same option list that its FieldSpec.Choice
    // declares. The returned position only means something if the two lists match in order.
    val list: List<ToolDescriptor> = listOf(

        // ——— 进制与位 ———

        t("radix", "进制转换", "二八十六与任意 2–36 进制互转，支持大数",
            listOf("jinzhi", "进制", "hex", "binary"),
            FieldSpec.Text("数值", "255"),
            FieldSpec.Text("源进制", "10"),
            FieldSpec.Text("目标进制", "16"),
        ) {
            // Uppercasing comes first so that both 0x and 0X are stripped. BigInteger accepts
            // upper-case digits in any radix, so "ff" in base 16 is read as 255.
            val s = text("数值").uppercase().removePrefix("0X").trim()
            val from = int("源进制", 10); val to = int("目标进制", 16)
            // 2–36 is the radix range that BigInteger(String, radix) and toString(radix) support.
            require(from in 2..36 && to in 2..36) { "进制要在 2–36" }
            // BigInteger has arbitrary size, so large inputs never overflow. An empty string or a
            // digit outside the base throws, and runCatching turns that into the user-facing
            // message. A leading minus sign is accepted.
            val v = runCatching { BigInteger(s, from) }.getOrElse { error("「$s」不是合法的 $from 进制数") }
            buildString {
                appendLine("十进制　${v.toString(10)}")
                appendLine("二进制　${v.toString(2)}")
                appendLine("八进制　${v.toString(8)}")
                appendLine("十六进制　${v.toString(16).uppercase()}")
                // toString(radix) writes digits above 9 in lower case, hence the uppercase. For
                // example, 255 with a target of 16 prints FF.
                append("目标($to)　${v.toString(to).uppercase()}")
            }
        },
        t("bitwise", "位运算计算器", "AND / OR / XOR / NOT / 移位，按 32 位与 64 位都给",
            listOf("weiyunsuan", "位运算", "and", "xor", "mask"),
            FieldSpec.Text("A", "12"), FieldSpec.Text("B", "10"),
            FieldSpec.Choice("运算", listOf("AND", "OR", "XOR", "A<<B", "A>>B", "A>>>B", "NOT A")),
        ) {
            // Operands are 64-bit Longs, so every result wraps at 64 bits.
            val a = text("A").toLongOrNull() ?: error("A 要填整数")
            val b = text("B").toLongOrNull() ?: error("B 要填整数")
            // With the defaults a=12 and b=10, AND gives 8, OR gives 14 and XOR gives 6. Long
            // shifts use only the low 6 bits of the count, so B=65 shifts by 1. Any index outside
            // 0–5 falls through to NOT.
            val r = when (indexOf("运算", listOf("AND", "OR", "XOR", "A<<B", "A>>B", "A>>>B", "NOT A"))) {
                0 -> a and b; 1 -> a or b; 2 -> a xor b
                3 -> a shl b.toInt(); 4 -> a shr b.toInt(); 5 -> a ushr b.toInt()
                else -> a.inv()
            }
            buildString {
                appendLine("十进制　$r")
                // toULong prints a negative result as its two's-complement bit pattern. For
                // example, NOT 0 = -1 shows as FFFFFFFFFFFFFFFF.
                appendLine("十六进制　0x${r.toULong().toString(16).uppercase()}")
                // Shows only the low 32 bits. toInt truncates, toUInt reinterprets without a sign,
                // and padStart widens the result to exactly 32 digits.
                append("32 位　${r.toInt().toUInt().toString(2).padStart(32, '0')}")
            }
        },

        // ——— 科学计算 ———

        t("sci", "科学计算器", "四则、幂、开方、三角、对数，一条表达式搞定",
            listOf("jisuanqi", "计算器", "表达式", "sin"),
            FieldSpec.Text("表达式", "2*pi*343 + sqrt(144)"),
        ) { "%.10g".format(Eval(text("表达式")).of()) },
        t("bmi", "BMI 与体脂", "BMI、理想体重区间，再按美国海军公式估体脂率",
            listOf("bmi", "tizhong", "体脂"),
            FieldSpec.Text("身高（厘米）", "172"), FieldSpec.Text("体重（公斤）", "65"),
            FieldSpec.Choice("性别", listOf("男", "女")),
            FieldSpec.Text("腰围（厘米，算体脂用）", "78"),
            FieldSpec.Text("颈围（厘米，可留空）", ""),
            FieldSpec.Text("臀围（厘米，女性算体脂用）", ""),
        ) {
            // hm is the height in metres. The require rejects heights of 50 cm or less and weights
            // of 10 kg or less before any division.
            val hm = num("身高（厘米）") / 100; val kg = num("体重（公斤）")
            require(hm > 0.5 && kg > 10) { "身高体重填得正常一点" }
            // A height of 172 cm and a weight of 65 kg give 65 / 2.9584 = 21.97, shown as 22.0 in
            // the 正常 band.
            val bmi = kg / (hm * hm)
            // The bands are tested in order, so a BMI of exactly 24 lands in the third band.
            val cat = when { bmi < 18.5 -> "偏瘦"; bmi < 24 -> "正常"; bmi < 28 -> "超重"; else -> "肥胖" }
            // This is the weight range that keeps the BMI between 18.5 and 24 at this height. At
            // 172 cm it is 54.7 ~ 71 kg, because y trims 71.0 to 71.
            val lo = 18.5 * hm * hm; val hi = 24.0 * hm * hm
            buildString {
                appendLine("BMI　${"%.1f".format(bmi)}　$cat")
                appendLine("同身高正常体重区间　${y(lo, 1)} ~ ${y(hi, 1)} 公斤")
                // A waist of 0 or less skips the whole body-fat block.
                val w = num("腰围（厘米，算体脂用）")
                if (w > 0) {
                    // 颈围留空时按 38 厘米估
                    val nk = num("颈围（厘米，可留空）").takeIf { it > 0 } ?: 38.0
                    val hip = num("臀围（厘米，女性算体脂用）")
                    // The labelled receiver names the Inputs.indexOf of the lambda passed to t,
                    // not StringBuilder.indexOf of the enclosing buildString.
                    val male = this@t.indexOf("性别", listOf("男", "女")) == 0
                    // Male example: waist 78, neck 38, height 172 gives 495 / 1.0723 − 450 ≈
                    // 11.6%. For women this value is computed even when hip is 0.
                    val bf = if (male)
                        // U.S. Navy formula, metric form: log10 of waist − neck (plus hip for women)
                        // and of height, in cm.
                        495 / (1.0324 - 0.19077 * log10(w - nk) + 0.15456 * log10(hm * 100)) - 450
                    else
                        495 / (1.29579 - 0.35004 * log10(w + hip - nk) + 0.22100 * log10(hm * 100)) - 450
                    // A woman with no hip measurement gets a prompt instead of the hip-less number
                    // computed above.
                    if (male || hip > 0) appendLine("体脂率估算　${"%.1f".format(bf)}%（美国海军公式，腰颈围量准才有意义）")
                    else appendLine("体脂率估算　女性需填臀围")
                }
            }
        },
        t("tdee", "TDEE 热量", "基础代谢 + 活动系数，给减脂/维持/增重三个区间",
            listOf("tdee", "jichudaixie", "热量", "减脂"),
            FieldSpec.Choice("性别", listOf("男", "女")),
            FieldSpec.Text("年龄", "30"), FieldSpec.Text("身高（厘米）", "172"),
            FieldSpec.Text("体重（公斤）", "65"),
            FieldSpec.Choice("活动量", listOf("久坐", "轻度 1–3 天", "中度 3–5 天", "重度 6–7 天", "体力劳动")),
        ) {
            // The require keeps age within 1–120 and rejects a height or weight of 0 or less.
            val a = num("年龄"); val h = num("身高（厘米）"); val w = num("体重（公斤）")
            require(a in 1.0..120.0 && h > 0 && w > 0) { "年龄身高体重都要填对" }
            // The two branches differ only in the final constant, +5 against −161. A 30-year-old
            // man at 172 cm and 65 kg gets 650 + 1075 − 150 + 5 = 1580 kcal.
            val bmr = if (indexOf("性别", listOf("男", "女")) == 0) 10 * w + 6.25 * h - 5 * a + 5
                      else 10 * w + 6.25 * h - 5 * a - 161
            // The factor is picked by position, so this list must stay aligned with the five 活动量
            // options. 1580 × 1.2 (sedentary) gives a TDEE of 1896.
            val k = listOf(1.2, 1.375, 1.55, 1.725, 1.9)[indexOf("活动量", listOf("久坐", "轻度 1–3 天", "中度 3–5 天", "重度 6–7 天", "体力劳动"))]
            val tdee = bmr * k
            buildString {
                appendLine("基础代谢 BMR　${y(bmr, 0)} kcal")
                appendLine("每日总消耗 TDEE　${y(tdee, 0)} kcal")
                appendLine("减脂（-20%）　${y(tdee * 0.8, 0)} kcal")
                appendLine("维持　${y(tdee, 0)} kcal")
                append("增重（+15%）　${y(tdee * 1.15, 0)} kcal")
            }
        },
        t("loan", "等额本息房贷", "月供、总利息、利息占比，也能和等额本金对比",
            listOf("daikuan", "fangdai", "房贷", "月供", "等额本息"),
            FieldSpec.Text("贷款金额（万元）", "100"), FieldSpec.Text("年利率（%）", "3.1"),
            FieldSpec.Text("年限", "30"),
        ) {
            // p converts 万元 to yuan, and r is the monthly rate as a fraction. n is the number of
            // monthly payments, rounded, so 2.5 years gives 30.
            val p = num("贷款金额（万元）") * 10000; val r = num("年利率（%）") / 100 / 12
            val n = (num("年限") * 12).roundToInt()
            require(p > 0 && n > 0) { "金额和年限要大于 0" }
            // This is the level-payment annuity formula. The r == 0 branch avoids 0/0 and spreads
            // the principal evenly. With 100 万, 3.1% and 30 years (n = 360), the payment is about
            // 4,270 yuan.
            val m = if (r == 0.0) p / n else p * r * (1 + r).pow(n) / ((1 + r).pow(n) - 1)
            val total = m * n
            // 等额本金
            val base = p / n
            // The first month owes interest on the full p. Before the last payment only base is
            // left, so the last month owes base × r. With the defaults: base 2,777.78, first
            // payment 5,361.11, and each month 7.18 less.
            val first = base + p * r; val last = base + base * r
            var sum2 = 0.0
            // Before payment i the balance is p − base × (i − 1). The loop adds up all n payments.
            for (i in 1..n) sum2 += base + (p - base * (i - 1)) * r
            buildString {
                appendLine("【等额本息】月供 ${money(m)} 元，共还 ${money(total)} 元，利息 ${money(total - p)} 元（占本金 ${(100 * (total - p) / p).roundToInt()}%）")
                appendLine("【等额本金】首月 ${money(first)} 元，逐月递减 ${money(base * r)} 元，末月 ${money(last)} 元")
                appendLine("　　　　　　共还 ${money(sum2)} 元，利息 ${money(sum2 - p)} 元")
                // The sign of the difference is dropped. The message states the direction itself.
                val diff = (total - p) - (sum2 - p)
                append("两种方式总利息差　${money(kotlin.math.abs(diff))} 元（前期压力选本息，想少付利息选本金）")
            }
        },
        t("compound", "复利与定投", "一次性投入的复利终值，或每月定投的年金终值",
            listOf("fuli", "dingtou", "复利", "定投", "年化"),
            FieldSpec.Choice("方式", listOf("一次性投入", "每月定投")),
            FieldSpec.Text("金额（元）", "1000"), FieldSpec.Text("年化收益（%）", "6"),
            FieldSpec.Text("年数", "10"),
        ) {
            // r is the annual yield as a fraction. years may be fractional because pow takes a
            // Double exponent.
            val p = num("金额（元）"); val r = num("年化收益（%）") / 100; val years = num("年数")
            require(p > 0 && years > 0) { "金额与年数要大于 0" }
            if (indexOf("方式", listOf("一次性投入", "每月定投")) == 0) {
                // Compounds once a year. 1000 at 6% for 10 years grows to about 1,790.85.
                val fv = p * (1 + r).pow(years)
                buildString {
                    appendLine("$years 年后终值　${money(fv)} 元")
                    appendLine("其中本金　${money(p)}　收益　${money(fv - p)} 元")
                    // At 6%, ln 2 / ln 1.06 = 11.9 years, while 72 / 6 prints as 12 after y trims
                    // 12.0.
                    append("翻 1 倍大约需要　${y(ln(2.0) / ln(1 + r), 1)} 年（72 法则给 ${y(72 / (r * 100), 1)} 年）")
                }
            } else {
                // Uses a simple monthly rate of r / 12 and a rounded count of monthly deposits.
                val m = r / 12; val n = (years * 12).roundToInt()
                // This is the future value of deposits made at the end of each month. If the rate
                // is zero it is just the sum of the deposits. 1000 a month at 6% for 120 months
                // gives about 163,879.
                val fv = if (m == 0.0) p * n else ((1 + m).pow(n) - 1) / m * p
                buildString {
                    appendLine("每月投 ${money(p)}，$n 期后终值　${money(fv)} 元")
                    appendLine("累计本金　${money(p * n)}　收益　${money(fv - p * n)} 元")
                    append("收益占本金　${y(((fv - p * n) / (p * n)) * 100, 1)}%")
                }
            }
        },

        // ——— 购物 ———

        t("discount", "折扣到手价", "打几折、满减、第二件半价，算实际折扣率",
            listOf("zhekou", "折扣", "满减", "到手价"),
            FieldSpec.Text("原价（元）", "299"), FieldSpec.Text("折数（如 7.5）", "7.5"),
            FieldSpec.Text("再减（元，可留空）", ""),
        ) {
            // z counts in 折, where 10 means full price, so 299 at 7.5 is 224.25.
            val p = num("原价（元）"); val z = num("折数（如 7.5）")
            require(p > 0) { "填原价" }
            val after = p * z / 10 - num("再减（元，可留空）")
            // A reduction larger than the discounted price is clamped so the final price never
            // goes below 0.
            val final = maxOf(0.0, after)
            buildString {
                appendLine("折后　${money(p * z / 10)} 元")
                appendLine("再减后到手　${money(final)} 元")
                // The effective ratio is converted back to 折 units. Reducing 224.25 by a further
                // 20 gives 204.25 / 299 × 10 = 6.83 折.
                append("实际折扣　${y(final / p * 10)} 折　省了 ${money(p - final)} 元（${y((1 - final / p) * 100, 1)}%）")
            }
        },
        t("tax", "个税计算", "按年度累计预扣税率表算全年个税与月度均摊",
            listOf("geshui", "个税", "税率", "专项扣除"),
            FieldSpec.Text("税前月薪（元）", "15000"), FieldSpec.Text("五险一金/月（元）", "2500"),
            FieldSpec.Text("专项附加扣除/月（元）", "1500"),
        ) {
            val gross = num("税前月薪（元）")
            val insurance = num("五险一金/月（元）")
            val extra = num("专项附加扣除/月（元）")
            // Monthly taxable income after insurance, special deductions and the 5000 threshold.
            val yearIncome = gross - insurance - extra - 5000
            // Annualised and floored at 0, so income below the threshold pays no tax.
            val taxable = maxOf(0.0, yearIncome * 12)
            // ((上限, 税率), 速算扣除数)
            val brackets = listOf(
                36000.0 to 0.03 to 0.0, 144000.0 to 0.10 to 2520.0, 300000.0 to 0.20 to 16920.0,
                420000.0 to 0.25 to 31920.0, 660000.0 to 0.30 to 52920.0,
                960000.0 to 0.35 to 85920.0, Double.MAX_VALUE to 0.45 to 181920.0,
            )
            // Takes the first bracket whose upper bound (it.first.first) is at least taxable.
            // Double.MAX_VALUE as the last bound means a bracket is always found. Defaults: 15000
            // − 2500 − 1500 − 5000 = 6000 a month, or 72000 a year, which falls in the 10% bracket
            // with a 2520 deduction.
            val (rate, quick) = brackets.first { taxable <= it.first.first }.let { it.first.second to it.second }
            // With the defaults, tax is 7200 − 2520 = 4680 a year, or 390 a month.
            val tax = maxOf(0.0, taxable * rate - quick)
            buildString {
                appendLine("全年应纳税所得额　${money(taxable)} 元")
                appendLine("适用税率　${y(rate * 100)}%　速算扣除　${money(quick)} 元")
                appendLine("全年个税　${money(tax)} 元　月均 ${money(tax / 12)} 元")
                // Monthly take-home is gross minus insurance minus one twelfth of the yearly tax.
                appendLine("到手月薪（首月口径）　${money(gross - insurance - tax / 12)} 元")
                append("说明：按 5000 元起征点与年度累计预扣法估算，实际以个税 APP 为准")
            }
        },
        t("tip", "小费分摊", "几个人分一顿饭，含小费与AA",
            listOf("xiaofei", "aa", "分摊", "小费"),
            FieldSpec.Text("账单金额（元）", "386"), FieldSpec.Text("人数", "4"),
            FieldSpec.Text("小费（%，可留空）", "10"),
        ) {
            // The head count is forced to at least 1, so the division below never uses 0.
            // Defaults: 386 with 10% tip is 424.60 in total, 106.15 per person.
            val bill = num("账单金额（元）"); val n = int("人数", 1).coerceAtLeast(1)
            val tip = num("小费（%，可留空）") * bill / 100
            buildString {
                appendLine("小费　${money(tip)} 元")
                appendLine("合计　${money(bill + tip)} 元")
                append("每人　${money((bill + tip) / n)} 元（$n 人）")
            }
        },

        // ——— 生活 ———

        live("age", "精确年龄", "填出生日期，从周岁到秒数实时数到现在，下次生日也在倒数",
            listOf("nianling", "age", "生日", "天数")) { CalcLive.Age() },
        t("datecalc", "日期计算", "两个日期相差多少天，或一个日期加减 N 天",
            listOf("riqi", "jicha", "日期差", "加减"),
            FieldSpec.Text("起始日期", "2026-01-01"),
            FieldSpec.Text("结束日期或天数差", "2026-10-18"),
            FieldSpec.Choice("模式", listOf("两日期相差", "起始 ± 天数")),
        ) {
            // SimpleDateFormat is lenient by default, so a day such as 2026-02-30 rolls over to
            // 2026-03-02 instead of failing.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // A ParseException or the inner error becomes null inside runCatching, and the outer
            // error replaces it with a single message.
            val a = runCatching { fmt.parse(text("起始日期")) ?: error("日期格式不对") }.getOrNull()
                ?: error("起始日期填成 yyyy-MM-dd")
            if (indexOf("模式", listOf("两日期相差", "起始 ± 天数")) == 0) {
                val b = runCatching { fmt.parse(text("结束日期或天数差")) ?: error("日期格式不对") }.getOrNull()
                    ?: error("第二个日期填成 yyyy-MM-dd")
                // Whole days by truncating division. 2026-01-01 to 2026-10-18 is 290. The result
                // is negative when the second date comes first.
                val days = (b.time - a.time) / 86_400_000
                buildString {
                    append("相差　$days 天（${if (days < 0) "前者在后" else "后者在后"}）\n")
                    // For 290 days: 0.79 years, 41.4 weeks, and 290 / 30 = 9 months.
                    append("约合　${y(abs(days) / 365.25, 2)} 年 · ${y(abs(days) / 7.0, 1)} 周 · ${abs(days) / 30} 个月余\n")
                    append("工作日估算　${abs(days) * 5 / 7} 天（按 5 天工作制，不含法定节假日调整）\n")
                    // Counts 2 weekend days per full week, plus 1 if the leftover is 6 days. For
                    // 290 days that is 41 × 2 = 82, because 290 % 7 = 3.
                    append("其中经过的周末　${abs(days) / 7 * 2 + if (abs(days) % 7 >= 6) 1 else 0} 天")
                }
            } else {
                val d = text("结束日期或天数差").toLongOrNull() ?: error("这里填天数，如 90 或 -30")
                // DAY_OF_YEAR with add rolls over into neighbouring years. The Long is narrowed to
                // Int first.
                val cal = Calendar.getInstance(); cal.time = a; cal.add(Calendar.DAY_OF_YEAR, d.toInt())
                // Pattern u gives the ISO weekday, where 1 is Monday and 7 is Sunday. % 7 maps
                // Sunday to 0, which matches the first character of the weekday string.
                val dow = SimpleDateFormat("u", Locale.US).format(cal.time)
                "${fmt.format(a.time)} ${if (d >= 0) "+" else ""}$d 天 → ${fmt.format(cal.time)}　星期${"日一二三四五六"[dow.toInt() % 7]}"
            }
        },

        // ——— 数码与体育 ———

        t("unitprice", "单位价格比较", "两件商品比单价，谁更划算一目了然",
            listOf("danjia", "比价", "划算", "每"),
            FieldSpec.Text("A 价格（元）", "29.9"), FieldSpec.Text("A 数量或重量", "500"),
            FieldSpec.Text("B 价格（元）", "45.8"), FieldSpec.Text("B 数量或重量", "900"),
            FieldSpec.Text("单位名", "克"),
        ) {
            // All four values must be positive so both divisions are defined.
            val pa = num("A 价格（元）"); val qa = num("A 数量或重量")
            val pb = num("B 价格（元）"); val qb = num("B 数量或重量")
            require(pa > 0 && pb > 0 && qa > 0 && qb > 0) { "四个数都要大于 0" }
            val ua = pa / qa; val ub = pb / qb
            // A blank unit name falls back to 单位.
            val u = text("单位名").ifEmpty { "单位" }
            buildString {
                appendLine("A　${"%.4f".format(ua)} 元/$u")
                appendLine("B　${"%.4f".format(ub)} 元/$u")
                // The saving percentage is measured against the dearer unit price. Defaults: A
                // costs 0.0598 and B costs 0.0509 per 克, so B is 14.9% cheaper.
                append(when { ua < ub -> "A 更划算，每 $u 便宜 ${"%.4f".format(ub - ua)} 元（便宜 ${y(100 * ((ub - ua) / ub), 1)}%）"
                    ua > ub -> "B 更划算，每 $u 便宜 ${"%.4f".format(ua - ub)} 元（便宜 ${y((ua - ub) / ua * 100, 1)}%）"
                    else -> "两边一样" })
            }
        },
        t("fuel", "油耗成本", "百公里油耗与每公里油钱，也能反推油耗",
            listOf("youhao", "油耗", "油钱", "每公里"),
            FieldSpec.Choice("求什么", listOf("每公里油钱", "百公里油耗")),
            FieldSpec.Text("里程（公里）", "420"), FieldSpec.Text("加油量（升）", "31"),
            FieldSpec.Text("油价（元/升）", "7.85"),
        ) {
            // Defaults: 31 L over 420 km is 7.38 L per 100 km, and at 7.85 that is 0.579 yuan per
            // km.
            val km = num("里程（公里）"); val l = num("加油量（升）"); val price = num("油价（元/升）")
            require(km > 0 && l > 0) { "里程和加油量要大于 0" }
            // Both branches show the consumption figure. Only the first projects the cost over
            // 10,000 km.
            if (indexOf("求什么", listOf("每公里油钱", "百公里油耗")) == 0) {
                val per = l * price / km
                buildString {
                    appendLine("百公里油耗　${y(l / km * 100)} L")
                    appendLine("每公里油钱　${"%.3f".format(per)} 元")
                    append("跑 1 万公里油费　${money(per * 10000)} 元")
                }
            } else {
                buildString {
                    appendLine("百公里油耗　${y(l / km * 100)} L")
                    append("按油价 $price 元/升　每公里 ${"%.3f".format(l * price / km)} 元")
                }
            }
        },
        t("heartrate", "心率区间", "按最大心率法与 Karvonen 法给出五个训练区间",
            listOf("xinlv", "qunjian", "心率区间", "跑步"),
            FieldSpec.Text("年龄", "32"), FieldSpec.Text("静息心率", "62"),
        ) {
            // The second argument to int is the value passed alongside each label. The zone math
            // below assumes rest is below max.
            val age = int("年龄", 30); val rest = int("静息心率", 60)
            // Age 32 gives a maximum heart rate of 188. With a resting rate of 62, the reserve is
            // 126.
            val max = 220 - age
            val hrr = max - rest
            val zones = listOf("Z1 恢复" to 0.5, "Z2 燃脂" to 0.6, "Z3 有氧" to 0.7,
                "Z4 阈值" to 0.8, "Z5 极限" to 0.9)
            buildString {
                appendLine("最大心率估算　$max bpm（220-年龄，个体差异可到 ±10）")
                appendLine("储备心率　$hrr bpm")
                for ((name, lo) in zones) {
                    // Karvonen bounds are rest plus a fraction of the reserve. Each zone's top
                    // equals the next zone's bottom, and Z5 ends at 100%, which is max. Z1 for the
                    // example above is 125–138.
                    val a = (rest + hrr * lo).roundToInt()
                    val b = (rest + hrr * (lo + 0.1)).roundToInt()
                    appendLine("$name　$a – $b bpm")
                }
            }
        },
        live("sleep", "睡眠周期", "按 90 分钟一个周期倒推入睡或起床时刻，离这些点还有多久实时算",
            listOf("shuimian", "zhouqi", "睡眠", "起床")) { CalcLive.Sleep() },
        live("steplog", "步数记录", "系统计步读数，按天记下步数，看 14 天走势与达标",
            listOf("busu", "jibu", "步数", "记录")) { StepLogContent() },
        live("templog", "体温记录", "记下每次体温，看走势与最低/最高/平均",
            listOf("tiwen", "体温", "记录", "发烧")) { TempLogBody() },

        // ——— 母婴 ———

        t("pregnancy", "孕期记录", "按末次月经算孕周、预产期与当前三个月",
            listOf("yunqi", "yunchan", "预产期", "孕周"),
            FieldSpec.Text("末次月经第一天", "2026-01-10"),
        ) {
            // The date format here is parsed leniently, as in datecalc.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val lmp = runCatching { fmt.parse(text("末次月经第一天")) ?: error("日期格式") }.getOrNull()
                ?: error("填 yyyy-MM-dd")
            // Whole days since the last period, truncated. A future date gives a negative count.
            val days = ((System.currentTimeMillis() - lmp.time) / 86_400_000L).toInt()
            // The due date is 280 days, or 40 weeks, after the last period.
            val due = Date(lmp.time + 280L * 86_400_000)
            // 100 days shows as 14 weeks 2 days.
            val week = days / 7; val day = days % 7
            buildString {
                appendLine("当前孕周　$week 周 $day 天")
                appendLine("预产期　${fmt.format(due)}")
                appendLine("孕期进度　${if (days < 0) "还没到" else "${y(minOf(100.0, days / 280.0 * 100), 1)}%"}")
                // 91 days is 13 weeks and 189 days is 27 weeks, which matches the bands in the
                // labels.
                append("所处阶段　${when {
                    days < 0 -> "尚未开始"; days < 91 -> "孕早期（1–13 周）"
                    days < 189 -> "孕中期（14–27 周）"; else -> "孕晚期（28 周以后）"
                }}")
            }
        },

        t("percentile", "婴儿百分位", "按 WHO 男孩/女孩身高体重参考值给个大致位置",
            listOf("baifewei", "婴儿", "身高", "体重"),
            FieldSpec.Choice("性别", listOf("男", "女")), FieldSpec.Text("月龄", "8"),
            FieldSpec.Text("身高（厘米）", "70"), FieldSpec.Text("体重（公斤）", "8.3"),
        ) {
            // Limiting m to 0–60 keeps it inside the table's first and last rows, so interp always
            // finds a row on each side.
            val m = num("月龄"); require(m in 0.0..60.0) { "月龄填 0–60" }
            // 月龄 to (身高均值, 身高SD, 体重均值, 体重SD)
            val boy = listOf(0.0 to doubleArrayOf(49.9, 1.9, 3.3, 0.5), 3.0 to doubleArrayOf(61.4, 2.4, 6.4, 0.7),
                6.0 to doubleArrayOf(67.6, 2.6, 7.9, 0.8), 9.0 to doubleArrayOf(72.0, 2.7, 8.9, 0.9),
                12.0 to doubleArrayOf(75.7, 2.9, 9.6, 1.0), 24.0 to doubleArrayOf(87.1, 3.4, 12.2, 1.4),
                36.0 to doubleArrayOf(96.1, 3.7, 14.3, 1.9), 60.0 to doubleArrayOf(110.0, 5.5, 18.3, 3.1))
            val girl = listOf(0.0 to doubleArrayOf(49.1, 1.9, 3.2, 0.5), 3.0 to doubleArrayOf(59.8, 2.4, 5.8, 0.7),
                6.0 to doubleArrayOf(65.9, 2.5, 7.3, 0.8), 9.0 to doubleArrayOf(70.1, 2.6, 8.2, 0.9),
                12.0 to doubleArrayOf(74.0, 2.7, 8.9, 1.0), 24.0 to doubleArrayOf(85.7, 3.5, 11.5, 1.4),
                36.0 to doubleArrayOf(95.1, 3.8, 13.9, 2.0), 60.0 to doubleArrayOf(109.4, 5.6, 18.2, 3.4))
            // 线性插值
            fun interp(t: List<Pair<Double, DoubleArray>>): DoubleArray {
                // hi is the last row at or below m, and lo is the first row at or above it.
                val hi = t.last { it.first <= m }; val lo = t.first { it.first >= m }
                // An exact table month returns its row directly and also avoids dividing by zero
                // below.
                if (hi.first == lo.first) return hi.second
                val w = (m - hi.first) / (lo.first - hi.first)
                // Boy at 8 months: between rows 6 and 9, so w = 2/3, the height mean is 67.6 + 4.4
                // × 2/3 = 70.53 and the SD is 2.67.
                return DoubleArray(4) { i -> hi.second[i] + (lo.second[i] - hi.second[i]) * w }
            }
            val a = interp(if (indexOf("性别", listOf("男", "女")) == 0) boy else girl)
            fun z(v: Double, mean: Double, sd: Double): String {
                // A 70 cm boy at 8 months scores z ≈ −0.2, which falls in 正常范围. Each band's upper
                // edge is exclusive.
                val z = (v - mean) / sd
                return when { z < -2 -> "偏低（低于 -2SD）";z < -1 -> "略低";z < 1 -> "正常范围";z < 2 -> "略高";else -> "偏高（高于 +2SD）" }
            }
            buildString {
                appendLine("身高　${num("身高（厘米）")} cm → ${z(num("身高（厘米）"), a[0], a[1])}")
                appendLine("体重　${num("体重（公斤）")} kg → ${z(num("体重（公斤）"), a[2], a[3])}")
                append("参考：WHO 生长标准线性插值，只作大致定位，诊断看儿保医生")
            }
        },

        // ——— 时间与空间 ———

        t("timecode", "时间码转换", "秒 ↔ HH:MM:SS.mmm ↔ 帧号，剪辑对轴用",
            listOf("timecode", "shijiandian", "时间码", "帧"),
            FieldSpec.Text("秒数或时间码", "01:12:03.5"),
            FieldSpec.Text("帧率", "30"),
        ) {
            // fps is read with 30.0 given alongside the label.
            val raw = text("秒数或时间码"); val fps = num("帧率", 30.0)
            val sec = if (':' in raw) {
                // Any part that is not a number counts as 0.
                val parts = raw.split(':').map { it.toDoubleOrNull() ?: 0.0 }
                // Two parts are mm:ss and three are hh:mm:ss. With four or more parts only the
                // first part is used. 01:12:03.5 gives 3600 + 720 + 3.5 = 4323.5 seconds.
                when (parts.size) { 2 -> parts[0] * 60 + parts[1]; 3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]; else -> parts[0] }
            } else raw.toDoubleOrNull() ?: error("填秒数或 01:12:03.5")
            buildString {
                appendLine("秒　${"%.3f".format(sec)}")
                appendLine("时间码　${TimeFormat.clock((sec * 1000).toLong())}")
                appendLine("帧号　${(sec * fps).roundToInt()} @ ${y(fps)} fps")
                // For 4323.5 seconds at 30 fps this prints 01:12:03:15, because the frame number
                // 129705 leaves remainder 15 after dividing by 30.
                append("SMPTE 风格　%02d:%02d:%02d:%02d".format((sec / 3600).toInt(), (sec / 60 % 60).toInt(), (sec % 60).toInt(), ((sec * fps).roundToInt()) % fps.roundToInt()))
            }
        },
        t("storage", "存储容量换算", "字节在 KB/MB/GB/TB 下的两种口径（1024 与 1000）",
            listOf("rongliang", "存储", "GB", "MB"),
            FieldSpec.Text("数值", "17177143"),
            FieldSpec.Choice("源单位", listOf("字节", "KB", "MB", "GB", "TB")),
        ) {
            val v = num("数值")
            // The unit index picks a power of 1024 for the source unit.
            val mul = listOf(1.0, 1024.0, 1024.0 * 1024, 1024.0.pow(3), 1024.0.pow(4))[indexOf("源单位", listOf("字节", "KB", "MB", "GB", "TB"))]
            val bytes = v * mul
            buildString {
                // The Long conversion drops any fractional byte.
                append("按 1024（二进制）　${TimeFormat.bytes(bytes.toLong())}\n")
                append("按 1000（厂商标称）　${y(bytes / 1000, 2)} KB · ${y(bytes / 1e6, 2)} MB · ${y(bytes / 1e9, 3)} GB · ${y(bytes / 1e12, 4)} TB\n")
                append("这就是 1TB 硬盘在系统里只有约 ${y(1e12 / 1024.0.pow(3), 2)} GiB 的原因")
            }
        },
        t("dpi", "像素与尺寸换算", "像素↔厘米/英寸，含常见打印与证件照尺寸",
            listOf("dpi", "cun", "chicun", "像素", "打印"),
            FieldSpec.Text("宽（像素）", "1920"), FieldSpec.Text("高（像素）", "1080"),
            FieldSpec.Text("DPI", "300"),
        ) {
            val w = num("宽（像素）"); val h = num("高（像素）"); val dpi = num("DPI", 300.0)
            require(w > 0 && h > 0 && dpi > 0) { "宽高与 DPI 都要大于 0" }
            buildString {
                // Centimetres are pixels / dpi × 2.54. 1920 px at 300 dpi is 16.26 cm, or 6.4 in.
                appendLine("${y(dpi, 0)} DPI 下打印尺寸　${y(w / dpi * 2.54, 2)} × ${y(h / dpi * 2.54, 2)} 厘米　（${y(w / dpi, 2)} × ${y(h / dpi, 2)} 英寸）")
                appendLine("总像素　${y(w * h / 1e6, 2)} 百万（${money(w * h)} 像素）")
                appendLine("常见证件照对照（300dpi）：一寸 295×413　二寸 413×626　小2寸 480×640")
                // The match compares total pixel count only, not aspect ratio. The list is
                // non-empty, so minByOrNull always returns a value.
                append("当前像素最接近　${listOf("一寸" to 295.0 * 413, "二寸" to 413.0 * 626, "小2寸" to 480.0 * 640, "大一寸" to 390.0 * 567).minByOrNull { kotlin.math.abs(it.second - w * h) }!!.first}")
            }
        },

        // ——— 抽签与选择 ———

        t("prob", "概率与抽签", "几个选项按权重随机抽，也算组合数与概率",
            listOf("lvbo", "chouqian", "概率", "随机"),
            FieldSpec.Area("选项（每行一个，可写 名字,权重）", "奶茶,3\n咖啡\n果汁,2"),
            FieldSpec.Text("抽几次", "1"),
        ) {
            // Blank lines are dropped before the require.
            val lines = text("选项（每行一个，可写 名字,权重）").lines().map { it.trim() }.filter { it.isNotEmpty() }
            require(lines.isNotEmpty()) { "每行一个选项" }
            // Lines split on both the ASCII and the full-width comma.
            val items = lines.map { line ->
                val p = line.split(',', '，'); val name = p[0].trim()
                // Weights are decimals. A missing, non-numeric or non-positive weight becomes 1, so
                // no item is left without a chance.
                val w = p.getOrNull(1)?.trim()?.toDoubleOrNull() ?: 1.0
                // Example weights: 奶茶 3, 咖啡 1 and 果汁 2 give a total of 6, so the chances are 50%,
                // 16.7% and 33.3%.
                name to if (w > 0) w else 1.0
            }
            val total = items.sumOf { it.second }
            // Every weight is above 0 and lines is non-empty, so total > 0.
            val n = int("抽几次", 1).coerceIn(1, 50)
            val r = java.util.Random()
            buildString {
                appendLine("权重合计 ${y(total)}，各选项概率：")
                for ((name, w) in items) appendLine("　$name　${y(w)}/${y(total)} = ${y(w / total * 100, 1)}%")
                appendLine()
                append("抽 $n 次结果　")
                repeat(n) {
                    // x is uniform in [0, total). hit starts as the first item so it still has a
                    // value if floating-point rounding leaves x at or above 0 after the last
                    // weight.
                    var x = r.nextDouble() * total; var hit = items.first().first
                    // Subtracts weights in order until x goes negative. With x = 3.5 the running
                    // value is 0.5, then −0.5, so 咖啡 is chosen.
                    for ((name, w) in items) { x -= w; if (x < 0) { hit = name; break } }
                    append(if (it == 0) hit else "、$hit")
                }
            }
        },
        t("dice", "骰子与硬币", "掷 N 个骰子或抛硬币，给点数与和",
            listOf("touzi", "yingbi", "骰子", "随机"),
            FieldSpec.Choice("玩法", listOf("1d6", "2d6", "3d6", "1d20", "抛硬币 5 次", "抛硬币 10 次")),
        ) {
            val r = java.util.Random()
            when (indexOf("玩法", listOf("1d6", "2d6", "3d6", "1d20", "抛硬币 5 次", "抛硬币 10 次"))) {
                in 0..2 -> {
                    // Indices 0–2 map directly to 1, 2 or 3 dice.
                    val n = listOf(1, 2, 3)[indexOf("玩法", listOf("1d6", "2d6", "3d6", "1d20", "抛硬币 5 次", "抛硬币 10 次"))]
                    // nextInt(6) returns 0–5, and the + 1 makes faces 1–6.
                    val v = List(n) { r.nextInt(6) + 1 }
                    "掷 $n 个骰子：${v.joinToString(" ")}　合计 ${v.sum()}"
                }
                3 -> "1d20 → ${r.nextInt(20) + 1}"
                else -> {
                    // Index 4 means 5 flips. Index 5 means 10 flips.
                    val n = if (indexOf("玩法", listOf("1d6", "2d6", "3d6", "1d20", "抛硬币 5 次", "抛硬币 10 次")) == 4) 5 else 10
                    val v = List(n) { if (r.nextBoolean()) "正" else "反" }
                    "${v.joinToString(" ")}　正面 ${v.count { it == "正" }} / 反面 ${v.count { it == "反" }}"
                }
            }
        },
        t("wheel", "决策转盘", "纠结吃什么？把选项写进去随机选一个",
            listOf("zhuanpan", "juece", "决策", "吃什么"),
            FieldSpec.Area("选项（每行一个）", "火锅\n日料\n麻辣烫\n沙拉\n烧烤"),
        ) {
            // Lines are trimmed, and blank lines are dropped before the count is checked.
            val items = text("选项（每行一个）").lines().map { it.trim() }.filter { it.isNotEmpty() }
            require(items.size >= 2) { "至少写两个选项" }
            // Each remaining entry has an equal chance of being picked.
            val pick = items.random()
            "就它了：$pick\n（其余 ${items.size - 1} 个备选：${items.filter { it != pick }.joinToString("、")}）"
        },

        // ——— 健身 ———

        t("steps", "步数与卡路里", "按步数、身高估行走距离与消耗",
            listOf("busu", "bulu", "步数", "卡路里"),
            FieldSpec.Text("步数", "8000"),
            FieldSpec.Text("身高（厘米）", "172"), FieldSpec.Text("体重（公斤）", "65"),
        ) {
            val steps = int("步数", 0); val h = num("身高（厘米）"); val w = num("体重（公斤）")
            require(steps > 0 && h > 0) { "填步数与身高" }
            // Stride is 0.415 × height. 172 cm gives 0.71 m.
            val stride = h * 0.415 / 100
            val km = steps * stride / 1000
            buildString {
                appendLine("步幅估算　${y(stride, 2)} 米")
                // 8000 steps make 5.71 km. At 1.4 m/s that takes 5710 / 1.4 / 60 ≈ 68 minutes.
                appendLine("距离　${y(km, 2)} 公里　约 ${y(km * 1000 / 1.4 / 60, 0)} 分钟（按 5 km/h）")
                // 8000 steps at 65 kg give 8000 × 65 × 0.00045 = 234 kcal.
                appendLine("消耗　${y(steps * w * 0.00045, 0)} kcal（粗略，速度越快越高）")
                append("达成度　${if (steps >= 10000) "超过常见的 1 万步目标" else if (steps >= 6000) "接近 6000 步的健康底线" else "偏低，久坐一天建议至少 6000 步"}")
            }
        },
        t("temp", "体温与单位记录", "摄氏华氏互转，并判断体温区间",
            listOf("tiwen", "temper", "体温", "华氏"),
            FieldSpec.Text("数值", "37.2"), FieldSpec.Choice("单位", listOf("摄氏度", "华氏度")),
        ) {
            val v = num("数值")
            // Converts Fahrenheit input to Celsius, so the bands below always compare in Celsius.
            val c = if (indexOf("单位", listOf("摄氏度", "华氏度")) == 0) v else (v - 32) * 5 / 9
            buildString {
                // c == v tells which unit was entered. 37.2 °C is shown as 98.96 °F.
                appendLine("${y(v)} ${if (c == v) "°C = ${y(9 * v / 5 + 32)} °F" else "°F = ${y(c)} °C"}")
                // The bands are tested in order. 37.3 is the first value counted as 低热.
                append("体温判断　").append(when {
                    c < 35 -> "偏低，注意保暖并复测"; c < 37.3 -> "正常范围"; c < 38.0 -> "低热"
                    c < 39.0 -> "中度发热"; else -> "高热，建议就医"
                })
            }
        },
        t("lunch", "午餐预算", "一个月按天记，看均摊与超支",
            listOf("yusuan", "预存", "记账", "均摊"),
            FieldSpec.Area("每天金额（每行一个，元）", "18\n22\n15\n30\n12"),
            FieldSpec.Text("月预算（元）", "900"),
        ) {
            // Each line keeps only digits and dots before parsing, so ¥18元 reads as 18. A line
            // with nothing parseable is dropped.
            val xs = text("每天金额（每行一个，元）").lines().mapNotNull { it.filter { c -> c.isDigit() || c == '.' }.toDoubleOrNull() }
            require(xs.isNotEmpty()) { "每行填一个数字" }
            val sum = xs.sum(); val budget = num("月预算（元）")
            buildString {
                appendLine("共 ${xs.size} 笔　合计 ${money(sum)} 元　日均 ${money(sum / xs.size)} 元")
                // For an even count this takes the mean of the two middle values.
                appendLine("最高 ${money(xs.max())}　最低 ${money(xs.min())}　中位数 ${money(xs.sorted().let { (it[(it.size - 1) / 2] + it[it.size / 2]) / 2 })}")
                if (budget > 0) {
                    val rate = sum / budget
                    // Projects the daily average over 30 days. Defaults: 97 over 5 days is 19.4 a
                    // day, or 582 for the month, which is 64.7% of a 900 budget.
                    appendLine("按 ${xs.size} 天推算全月　${money(sum / xs.size * 30)} 元　预算使用率 ${y(rate / xs.size * 30 * 100, 1)}%")
                    // The projection is compared with the budget. It is not the actual amount
                    // spent.
                    append(if (sum / xs.size * 30 > budget) "会超支 ${money(sum / xs.size * 30 - budget)} 元"
                        else "在预算内，还能用 ${money(budget - sum / xs.size * 30)} 元")
                }
            }
        },
    )

    /** 两个每秒刷新的实时页面：精确年龄与睡眠周期。 */
    private object CalcLive {
        // Each function only forwards to its page composable so the list entries can name them
        // through CalcLive.
        @Composable
        fun Age() = AgeBody()

        @Composable
        fun Sleep() = SleepBody()
    }

    // ─────────────────────────────── helpers ───────────────────────────────

    private fun t(
        id: String,
        title: String,
        summary: String,
        keywords: List<String> = emptyList(),
        vararg fields: FieldSpec,
        button: String = "计算",
        run: Inputs.() -> String,
    ): ToolDescriptor =
        textTool(Category.CALC, "calc.$id", title, summary, keywords, *fields, button = button, run = run)

    // Every live tool is registered with Tier.PURE and an empty list.
    private fun live(
        id: String,
        title: String,
        summary: String,
        keywords: List<String> = emptyList(),
        content: @Composable () -> Unit,
    ): ToolDescriptor =
        liveTool(Category.CALC, "calc.$id", title, summary, keywords, Tier.PURE, emptyList(), content)

    // Two decimals with grouping, in the default locale's separators. For example, 1234.5 gives
    // 1,234.50 where the comma is the grouping mark.
    private fun money(v: Double): String = "%,.2f".format(v)

    // Formats with d decimals, then drops trailing zeros and a dangling point.
    private fun y(v: Double, d: Int = 2): String {
        // y(12.0, 1) formats to 12.0 and is trimmed to 12. y(0.0) gives 0.00, which trims to empty
        // and is returned as 0.
        val s = "%.${d}f".format(v)
        // With d = 0 there is no point, so trimming is skipped. Otherwise 100 would become 1.
        val trimmed = if (d > 0) s.trimEnd('0').trimEnd('.') else s
        return if (trimmed.isEmpty()) "0" else trimmed
    }

    // Evaluates the approximation on |x| and restores the sign, using erf(−x) = −erf(x).
    private fun erf(x: Double): Double {
        // Abramowitz & Stegun 7.1.26
        val sign = if (x < 0) -1.0 else 1.0
        val ax = abs(x)
        val t = 1.0 / (1.0 + 0.3275911 * ax)
        val y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t -
                0.284496736) * t + 0.254829592) * t * exp(-ax * ax)
        return sign * y
    }

    // --- Age Calculator ---
    @Composable
    private fun AgeBody() {
        // The default birth date keeps the page populated before any edit.
        val born = remember { mutableStateOf("1995-06-15") }
        rememberTicker(1_000L)
        // Text that cannot be parsed yields null, which selects the error branch below.
        val parsed = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(born.value.trim()) }.getOrNull()
        Column {
            GroupCard { AgeBodyBirthField(born) }
            if (parsed != null) {
                val nowMs = System.currentTimeMillis()
                // 周岁：向后逐年推算至今天之前；剩余按日历自然月数
                val bc = Calendar.getInstance().apply { time = parsed }
                var years = 0
                // Adds whole years to the birth date until the next one would pass now.
                // Calendar.add clamps, so a Feb 29 birthday becomes Feb 28 in common years.
                while (shift(bc, Calendar.YEAR, years + 1) <= nowMs) years++
                val afterY = shiftOf(bc, Calendar.YEAR, years)
                var months = 0
                // Counts whole months the same way from the last birthday. Born 1995-06-15 and now
                // 2026-10-18 gives 31 years and 4 months, leaving 3 days.
                while (shift(afterY, Calendar.MONTH, months + 1) <= nowMs) months++
                val afterM = shiftOf(afterY, Calendar.MONTH, months)
                val days = ((nowMs - afterM.timeInMillis) / 86_400_000L).toInt()

                // Whole days since the birth instant, truncated.
                val totalDays = ((nowMs - parsed.time) / 86_400_000L)
                // 到下次生日
                val nb = Calendar.getInstance().apply {
                    // The time of day is copied from now. On the birthday itself nb equals nowMs,
                    // so the check below moves it to next year.
                    timeInMillis = nowMs
                    set(Calendar.MONTH, bc.get(Calendar.MONTH))
                    set(Calendar.DAY_OF_MONTH, bc.get(Calendar.DAY_OF_MONTH))
                }
                // A birthday already passed this year is moved forward a year, so the target is
                // always after nowMs.
                if (nb.timeInMillis <= nowMs) nb.add(Calendar.YEAR, 1)
                SectionLabel("此刻", SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(nowMs)))
                GroupCard { AgeBodyStats(years, months, days, totalDays, nowMs, parsed, nb) }
                ResultBox("周岁按生日当天满算。")
            } else {
                ResultBox("日期没填对，按 1995-06-15 这样写。")
            }
        }
    }

    /** 复制 base，并在 field 上偏移 amount。 */
    private fun shiftOf(base: Calendar, field: Int, amount: Int): Calendar =
        (base.clone() as Calendar).also { c ->
            c.add(field, amount)
        }

    // Shifts a clone, so the loops above can probe the same base Calendar repeatedly without
    // moving it.
    private fun shift(base: Calendar, field: Int, amount: Int): Long = shiftOf(base, field, amount).timeInMillis

    // 就寝/起床

    @Composable
    private fun SleepBody() {
        val mode = remember { mutableIntStateOf(0) } // 0 按起床算就寝，1 按入睡算起床
        val clock = remember { mutableStateOf("07:30") }
        rememberTicker(1000L)
        // Input that is not exactly two colon-separated parts falls back to 7:30.
        val (hStr, mStr) = clock.value.split(":").let { if (it.size == 2) it[0] to it[1] else "7" to "30" }
        // Parts that are not numbers count as 0, and the result is clamped to a minute of the day,
        // so 25:00 becomes 1439.
        val target = ((hStr.toIntOrNull() ?: 0) * 60 + (mStr.toIntOrNull() ?: 0)).coerceIn(0, 24 * 60 - 1)
        val nowCal = Calendar.getInstance()
        // Seconds are added as a fraction so the waits count down smoothly between whole minutes.
        val nowMin = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE) + nowCal.get(Calendar.SECOND) / 60f
        // These are the minutes allowed for falling asleep. They are added to every suggested
        // time.
        val fall = 14
        // Kotlin's % can return a negative value, so 1440 is added and the modulus taken again. A
        // 07:30 (450) wake-up with 6 cycles gives 450 − 540 − 14 = −104, which wraps to 1336, or
        // 22:16. Mode 1 with 4 cycles gives 450 + 360 + 14 = 824, or 13:44.
        val options = if (mode.intValue == 0)
            (6 downTo 3).map { c -> c to ((target - c * 90 - fall) % 1440 + 1440) % 1440 }
        else
            (4..6).map { c -> c to ((target + c * 90 + fall) % 1440) }
        Column {
            GroupCard { SleepBodyModeSection(nowCal, clock, mode) }
            SectionLabel(if (mode.intValue == 0) "倒推入睡时刻" else "建议起床时刻", "含 $fall 分钟入睡时间")
            GroupCard {
                options.forEach { (c, m) ->
                    // 距该时刻还有多少分钟（跨零点取模）
                    val wait = (m - nowMin).mod(1440f).roundToInt()
                    CompactRow("%02d:%02d".format(m / 60, m % 60), sleepLabel(c, wait))
                }
            }
            ResultBox("一个周期约 90 分钟，醒来落在周期边界上最不困。入睡时间因人而异，默认按 $fall 分钟算。")
        }
    }

    /** 体温记录：载入记录，下接输入卡与记录。 */
    @Composable
    private fun TempLogBody() {
        val input = remember { mutableStateOf("") }; val note = remember { mutableStateOf("") }
        // The log holds (timestamp, value) pairs. loaded tells the log card whether loading has
        // finished.
        val log = remember { mutableStateOf(listOf<Pair<Long, Double>>()) }; val loaded = remember { mutableStateOf(false) }
        // The Unit key starts the load only once while this page stays in composition.
        LaunchedEffect(Unit) { loadTempLog(log, loaded) }
        Column {
            GroupCard { CalcInputCard(input, note, log) }
            GroupCard { TemperatureLogContent(loaded, log, note) }
            if (note.value.isNotEmpty()) ResultBox(note.value)
        }
    }

    /** 只有标题与右侧值的一行。 */
    @Composable
    private fun CompactRow(title: String, value: String) = SettingRow(title, value = value)

    /** c 个周期睡多久，离那个时刻还有 wait 分钟。 */
    private fun sleepLabel(cycles: Int, wait: Int): String =
        "$cycles 个周期 · 睡 ${cycles * 90 / 60} 小时 ${cycles * 90 % 60} 分 · 还有 ${wait / 60} 小时 ${wait % 60} 分"
}
