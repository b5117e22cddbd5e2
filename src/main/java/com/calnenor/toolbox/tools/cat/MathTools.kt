/*
 * Builds a fixed catalog of calculator tools for geometry, statistics, money, number theory,
 * equations, health and dates. Each entry passes an id, title, summary and input fields to `calc`,
 * plus a lambda. The lambda reads values through the `Inputs` helpers `pos`, `any`, `list`, `text`
 * and `raw`, then returns one result string whose numbers go through `n`. Bad input stops a tool
 * through `check` or `error`, which throw `IllegalStateException` with the message given. The date
 * tools turn text into midnight `Calendar` values with `parseDate` and hand them to
 * `countWorkdays` and `nextBirthdayDays`.
 */
package com.calnenor.toolbox.tools.cat

import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.ui.textTool

/**
 * 几何、统计、进制、运动、财务、计时——一次给齐。
 */
object MathTools {

    /**
     * The list is built once, when the object is first used, and tools appear in the same order as
     * the `calc` calls below.
     */
    val list: List<ToolDescriptor> = listOf(

        // ========== 几何 ==========
        calc(
            "rect", "长方形面积与周长",
            "面积 长×宽，周长 2(a+b)",
            FieldSpec.Text("长 a", "8"),
            FieldSpec.Text("宽 b", "5"),
        ) {
            // `pos` rejects a blank or non-positive value, so every length is above zero; with 8
            // and 5 the area is 40, the perimeter 26 and the diagonal √89 ≈ 9.43.
            val a = pos("长 a"); val b = pos("宽 b")
            "面积 ${n(a * b)}　周长 ${n(2 * (a + b))}　对角线 ${n(sqrt(a * a + b * b))}"
        },

        calc(
            "square", "正方形面积与周长",
            "边长²、4×边长",
            FieldSpec.Text("边长 a", "6"),
        ) {
            val a = pos("边长 a")
            "面积 ${n(a * a)}　周长 ${n(4 * a)}　对角线 ${n(sqrt(2.0) * a)}"
        },

        calc(
            "triangle", "三角形面积（三边）",
            "海伦公式：s=(a+b+c)/2，√(s(s−a)(s−b)(s−c))",
            FieldSpec.Text("边 a", "5"),
            FieldSpec.Text("边 b", "6"),
            FieldSpec.Text("边 c", "7"),
        ) {
            val a = pos("边 a"); val b = pos("边 b"); val c = pos("边 c")
            // The inequality is strict, so a flat triangle such as 1, 2, 3 is rejected; passing it
            // also keeps s−a, s−b and s−c positive under the root, e.g. 5, 6, 7 gives s = 9 and
            // area √216 ≈ 14.70.
            check(a + b > c && a + c > b && b + c > a) { "这三条边凑不成三角形" }
            val s = (a + b + c) / 2
            val area = sqrt(s * (s - a) * (s - b) * (s - c))
            "面积 ${n(area)}　周长 ${n(a + b + c)}"
        },

        calc(
            "tri-sas", "三角形面积（两边夹角）",
            "½ab·sinC",
            FieldSpec.Text("边 a", "5"),
            FieldSpec.Text("边 b", "7"),
            FieldSpec.Text("夹角 C（度）", "60"),
        ) {
            val a = pos("边 a"); val b = pos("边 b")
            // The angle is in degrees and converted before `sin`; 5, 7 and 60° give 0.5·35·0.866 ≈
            // 15.16.
            val c = pos("夹角 C（度）")
            "面积 ${n(0.5 * a * b * sin(Math.toRadians(c)))}"
        },

        calc(
            "circle", "圆的面积与周长",
            "πr²、2πr",
            FieldSpec.Text("半径 r", "5"),
        ) {
            val r = pos("半径 r")
            "面积 ${n(PI * r * r)}　周长 ${n(2 * PI * r)}　直径 ${n(2 * r)}"
        },

        calc(
            "ring", "圆环面积",
            "π(R²−r²)",
            FieldSpec.Text("外半径 R", "10"),
            FieldSpec.Text("内半径 r", "6"),
        ) {
            val r1 = pos("外半径 R"); val r2 = pos("内半径 r")
            // Equal radii are rejected too, since the check is strict; R = 10 and r = 6 give π·64
            // ≈ 201.06.
            check(r2 < r1) { "内半径要小于外半径" }
            "面积 ${n(PI * (r1 * r1 - r2 * r2))}　环宽 ${n(r1 - r2)}"
        },

        calc(
            "ellipse", "椭圆面积与周长",
            "πab；周长用拉马努金第二近似",
            FieldSpec.Text("长半轴 a", "8"),
            FieldSpec.Text("短半轴 b", "5"),
        ) {
            val a = pos("长半轴 a"); val b = pos("短半轴 b")
            // h is ((a−b)/(a+b))², which is the same whichever axis is larger, and a+b is never
            // zero because both came from `pos`; for 8 and 5, h = 9/169 ≈ 0.053.
            val h = (a - b).pow(2) / (a + b).pow(2)
            val peri = PI * (a + b) * (1 + 3 * h / (10 + sqrt(4 - 3 * h)))
            "面积 ${n(PI * a * b)}　周长约 ${n(peri)}"
        },

        calc(
            "parallelogram", "平行四边形面积",
            "底×高",
            FieldSpec.Text("底 a", "9"),
            FieldSpec.Text("高 h", "4"),
            FieldSpec.Text("斜边 b", "5"),
        ) {
            // The slanted side b is used only for the perimeter; the area needs just the base and
            // the height.
            val a = pos("底 a"); val h = pos("高 h"); val b = pos("斜边 b")
            "面积 ${n(a * h)}　周长 ${n(2 * (a + b))}"
        },

        calc(
            "trapezoid", "梯形面积", "½(a+b)h",
            FieldSpec.Text("上底 a", "4"),
            FieldSpec.Text("下底 b", "9"),
            FieldSpec.Text("高 h", "5"),
        ) {
            val a = pos("上底 a"); val b = pos("下底 b"); val h = pos("高 h")
            "面积 ${n(0.5 * (a + b) * h)}　中位线 ${n((a + b) / 2)}"
        },

        calc(
            "sector", "扇形面积与弧长",
            "θ 为弧度：面积 ½r²θ，弧长 rθ",
            FieldSpec.Text("半径 r", "6"),
            FieldSpec.Text("圆心角（度）", "60"),
        ) {
            val r = pos("半径 r"); val deg = pos("圆心角（度）")
            // deg/3.6 is deg/360·100, so 60° shows as 16.67% of the full circle.
            val rad = Math.toRadians(deg)
            "面积 ${n(0.5 * r * r * rad)}　弧长 ${n(r * rad)}　占整圆 ${n(deg / 3.6)}%"
        },

        calc(
            "segment", "弓形面积", "½r²(θ−sinθ)",
            FieldSpec.Text("半径 r", "6"),
            FieldSpec.Text("圆心角（度）", "60"),
        ) {
            val r = pos("半径 r")
            // The angle is in radians from here on; r = 6 and 60° give a chord of 2·6·sin 30° = 6.
            val t = Math.toRadians(pos("圆心角（度）"))
            "面积 ${n(0.5 * r * r * (t - sin(t)))}　弦长 ${n(2 * r * sin(t / 2))}"
        },

        calc(
            "regular-poly", "正多边形面积",
            "n 条边：¼·n·a²·cot(π/n)",
            FieldSpec.Text("边数 n", "6"),
            FieldSpec.Text("边长 a", "5"),
        ) {
            val k = pos("边数 n")
            val a = pos("边长 a")
            // The side count arrives as a Double, so comparing it with its truncated value rejects
            // entries like 6.5; cot is taken as 1/tan, and 6 sides of 5 give 37.5/tan 30° ≈ 64.95
            // with an angle sum of 720°.
            check(k >= 3 && k == k.toInt().toDouble()) { "边数要填 3 以上的整数" }
            val area = 0.25 * k * a * a / tan(PI / k)
            "面积 ${n(area)}　周长 ${n(k * a)}　内角和 ${n((k - 2) * 180)}°"
        },

        calc(
            "hypot", "勾股求斜边", "√(a²+b²)",
            FieldSpec.Text("直角边 a", "3"),
            FieldSpec.Text("直角边 b", "4"),
        ) {
            val a = pos("直角边 a"); val b = pos("直角边 b")
            "斜边 ${n(sqrt(a * a + b * b))}　面积 ${n(0.5 * a * b)}"
        },

        calc(
            "cube", "正方体", "表面积 6a²，体积 a³",
            FieldSpec.Text("棱长 a", "4"),
        ) {
            val a = pos("棱长 a")
            "表面积 ${n(6 * a * a)}　体积 ${n(a.pow(3))}　体对角线 ${n(sqrt(3.0) * a)}"
        },

        calc(
            "cuboid", "长方体", "表面积 2(ab+bc+ca)，体积 abc",
            FieldSpec.Text("长 a", "6"),
            FieldSpec.Text("宽 b", "4"),
            FieldSpec.Text("高 c", "3"),
        ) {
            val a = pos("长 a"); val b = pos("宽 b"); val c = pos("高 c")
            "表面积 ${n(2 * (a * b + b * c + a * c))}　体积 ${n(a * b * c)}" +
                "　对角线 ${n(sqrt(a * a + b * b + c * c))}"
        },

        calc(
            "cyl", "圆柱", "表面积 2πr(r+h)，体积 πr²h",
            FieldSpec.Text("半径 r", "3"),
            FieldSpec.Text("高 h", "10"),
        ) {
            val r = pos("半径 r"); val h = pos("高 h")
            "表面积 ${n(2 * PI * r * (r + h))}　体积 ${n(PI * r * r * h)}" +
                "　侧面积 ${n(2 * PI * r * h)}"
        },

        calc(
            "cone", "圆锥", "体积 ⅓πr²h，母线 l=√(r²+h²)",
            FieldSpec.Text("底半径 r", "3"),
            FieldSpec.Text("高 h", "4"),
        ) {
            val r = pos("底半径 r"); val h = pos("高 h")
            val l = sqrt(r * r + h * h)
            "母线 ${n(l)}　表面积 ${n(PI * r * (r + l))}　体积 ${n(PI * r * r * h / 3)}"
        },

        calc(
            "sphere", "球", "表面积 4πr²，体积 4/3πr³",
            FieldSpec.Text("半径 r", "5"),
        ) {
            val r = pos("半径 r")
            "表面积 ${n(4 * PI * r * r)}　体积 ${n(4.0 / 3 * PI * r.pow(3))}" +
                "　大圆面积 ${n(PI * r * r)}"
        },

        calc(
            "sphericap", "球冠体积",
            "高 h 的球冠：πh²(3r−h)/3",
            FieldSpec.Text("球半径 r", "10"),
            FieldSpec.Text("冠高 h", "3"),
        ) {
            val r = pos("球半径 r"); val h = pos("冠高 h")
            // h may equal the diameter, and then the cap volume equals the whole sphere, 4/3πr³;
            // the check also keeps (2r−h)h non-negative for the base-radius root.
            check(h <= 2 * r) { "冠高不能超过球的直径" }
            "体积 ${n(PI * h * h * (3 * r - h) / 3)}　底圆半径 ${n(sqrt((2 * r - h) * h))}"
        },

        calc(
            "frustum", "圆台",
            "体积 ⅓πh(R²+Rr+r²)，侧面积 π(R+r)l",
            FieldSpec.Text("下底半径 R", "6"),
            FieldSpec.Text("上底半径 r", "3"),
            FieldSpec.Text("高 h", "5"),
        ) {
            val r1 = pos("下底半径 R"); val r2 = pos("上底半径 r"); val h = pos("高 h")
            // The radius difference is squared, so the slant height does not depend on which
            // radius is larger.
            val l = sqrt((r1 - r2).pow(2) + h * h)
            "体积 ${n(PI * h / 3 * (r1 * r1 + r1 * r2 + r2 * r2))}　母线 ${n(l)}" +
                "　侧面积 ${n(PI * (r1 + r2) * l)}"
        },

        calc(
            "pyramid", "四棱锥", "体积 ⅓·底面积·高",
            FieldSpec.Text("底长 a", "6"),
            FieldSpec.Text("底宽 b", "6"),
            FieldSpec.Text("高 h", "4"),
        ) {
            val a = pos("底长 a"); val b = pos("底宽 b"); val h = pos("高 h")
            // Each face over side a is a triangle whose slant height runs to the middle of side a,
            // using half of b; 6, 6 and 4 give a slant of 5, faces of 15 each and a lateral area
            // of 60.
            val la = sqrt(h * h + (b / 2).pow(2)) * a / 2
            val lb = sqrt(h * h + (a / 2).pow(2)) * b / 2
            "体积 ${n(a * b * h / 3)}　底面积 ${n(a * b)}　侧面积 ${n(2 * (la + lb))}"
        },

        calc(
            "torus", "圆环体",
            "体积 2π²Rr²，表面积 4π²Rr",
            FieldSpec.Text("中心半径 R", "8"),
            FieldSpec.Text("管半径 r", "2"),
        ) {
            val r1 = pos("中心半径 R"); val r2 = pos("管半径 r")
            // The check is strict, so a tube radius equal to the centre radius is also refused.
            check(r2 < r1) { "管半径要小于中心半径，不然这个环不存在" }
            "体积 ${n(2 * PI * PI * r1 * r2 * r2)}　表面积 ${n(4 * PI * PI * r1 * r2)}"
        },

        // ========== 统计 ==========
        calc(
            "stats", "一组数的统计量",
            "均值、中位数、众数、极差、方差、标准差",
            FieldSpec.Area("数字（逗号或空格分隔）", "12, 15, 18, 15, 22, 30"),
        ) {
            // Sorting first lets the median, range and percentile code index by position.
            val xs = list("数字（逗号或空格分隔）").sortedArray()
            check(xs.size >= 2) { "至少给两个数" }
            val avg = xs.average()
            // An odd count takes the middle element and an even count averages the two middle
            // ones; the sample 12, 15, 15, 18, 22, 30 gives (15+18)/2 = 16.5.
            val med = if (xs.size % 2 == 1) xs[xs.size / 2] else (xs[xs.size / 2 - 1] + xs[xs.size / 2]) / 2
            // `eachCount` keeps first-seen key order and the input is sorted, so on a tie in
            // counts the smallest value wins; when every value is unique, the smallest value is
            // reported.
            val mode = xs.toList().groupingBy { it }.eachCount().maxByOrNull { it.value }
            // This is the population variance, dividing by the count rather than count−1.
            val varp = xs.sumOf { (it - avg).pow(2) } / xs.size
            "个数 ${xs.size}　均值 ${n(avg)}　中位数 ${n(med)}" +
                "　众数 ${mode?.let { n(it.key) } ?: "无"}" +
                "　极差 ${n(xs.last() - xs.first())}　标准差 ${n(sqrt(varp))}" +
                "　合计 ${n(xs.sum())}"
        },

        calc(
            "percentile", "百分位与四分位",
            "线性插值：P50 就是中位数",
            FieldSpec.Area("数字（逗号或空格分隔）", "3, 5, 7, 8, 12, 13, 14, 21, 23"),
            FieldSpec.Text("要第几百分位（0-100）", "75"),
        ) {
            val xs = list("数字（逗号或空格分隔）").sortedArray()
            check(xs.isNotEmpty()) { "一个数都没有" }
            // Out-of-range requests are clamped, so 150 becomes 100 rather than failing.
            val p = any("要第几百分位（0-100）").coerceIn(0.0, 100.0)
            fun at(q: Double): Double {
                // Index (size−1)·q/100 is interpolated between its floor and the next element;
                // nine values with q = 75 give index 6, exactly 14, and q = 25 gives index 2, i.e.
                // 7. `hi` is clamped so q = 100 stays inside the array.
                val idx = (xs.size - 1) * q / 100
                val lo = idx.toInt()
                val hi = minOf(lo + 1, xs.size - 1)
                return xs[lo] + (xs[hi] - xs[lo]) * (idx - lo)
            }
            "P${p} = ${n(at(p))}　Q1 ${n(at(25.0))}　Q3 ${n(at(75.0))}"
        },

        // ========== 金融 ==========
        calc(
            "compound", "复利终值", "本金×(1+利率)^期数",
            FieldSpec.Text("本金", "100000"),
            FieldSpec.Text("年利率（%）", "3.5"),
            FieldSpec.Text("年数", "5"),
            FieldSpec.Text("每年计息次数", "1"),
        ) {
            val p = pos("本金")
            val r = pos("年利率（%）") / 100
            val y = pos("年数")
            val m = pos("每年计息次数")
            // The rate is split over m periods per year for m·y periods; 100000 at 3.5% yearly for
            // 5 years gives 100000·1.035⁵ ≈ 118768.6.
            val fv = p * (1 + r / m).pow(m * y)
            "终值 ${n(fv)}　利息 ${n(fv - p)}　年化后总收益 ${n((fv / p - 1) * 100)}%"
        },

        calc(
            "percent", "百分比三问",
            "求占比、求增加后的值、求原值",
            FieldSpec.Text("数 A", "37"),
            FieldSpec.Text("数 B", "120"),
        ) {
            // A zero divisor is replaced by NaN, which `n` turns into its can't-compute text; the
            // middle ratio instead floors the divisor at 1e-9.
            val a = any("数 A"); val b = any("数 B")
            "A 是 B 的 ${n(if (b == 0.0) Double.NaN else a / b * 100)}%" +
                "　B 增加 ${n(if (b == 0.0) Double.NaN else (a - b) / b * 100)}% 才到 A 的 ${n(b / maxOf(a, 1e-9) * 100)}%" +
                "　差值 ${n(b - a)}　相差 ${n(if (a == 0.0) Double.NaN else (b - a) / a * 100)}%"
        },

        calc(
            "ratio-split", "按比例分配",
            "把总数按 a:b:c 切开",
            FieldSpec.Text("总数", "1000"),
            FieldSpec.Text("比例（用冒号分隔）", "2:3:5"),
        ) {
            val total = any("总数")
            // Both the ASCII and the full-width colon split the parts; each part keeps only digits
            // and dots, and parts that still don't parse are dropped. Total 1000 with 2:3:5 has a
            // sum of 10 and gives 200, 300 and 500.
            val ratio = raw("比例（用冒号分隔）").split(':', '：').mapNotNull {
                it.trim().filter { c -> c.isDigit() || c == '.' }.toDoubleOrNull()
            }
            // A ratio needs at least one usable part and no part at or below zero, which also
            // keeps `sum` from being zero.
            check(ratio.isNotEmpty() && ratio.none { it <= 0 }) { "比例写成 2:3:5 这样，用冒号隔开" }
            val sum = ratio.sum()
            ratio.mapIndexed { k, v -> "第 ${k + 1} 份 ${n(total * v / sum)}" }
                .joinToString("　") + "　合计 ${n(total)}"
        },

        // ========== 速度 / 合作 / 配制 ==========
        calc(
            "speed-time", "速度时间路程",
            "路程 = 速度 × 时间",
            FieldSpec.Text("速度（千米每小时）", "80"),
            FieldSpec.Text("时间（小时）", "1.5"),
        ) {
            val v = pos("速度（千米每小时）"); val t = pos("时间（小时）")
            // The distance is in kilometres because the speed is per hour; the minutes shown are
            // just the hours × 60.
            val d = v * t
            "路程 ${n(d)} 千米　合 ${n(d * 1000)} 米　走完要 ${n(t * 60)} 分钟"
        },

        calc(
            "work-rate", "合作完工时间",
            "甲单独 a 天、乙单独 b 天：ab/(a+b)",
            FieldSpec.Text("甲单独要几天", "10"),
            FieldSpec.Text("乙单独要几天", "15"),
        ) {
            // The two daily rates 1/a and 1/b add up, so the joint time is ab/(a+b); 10 and 15
            // days give 6 days.
            val a = pos("甲单独要几天"); val b = pos("乙单独要几天")
            "两人合作 ${n(a * b / (a + b))} 天　甲每天做 ${n(100.0 / a)}%　乙每天做 ${n(100.0 / b)}%"
        },

        calc(
            "mix-conc", "溶液稀释", "C1V1 = C2V2",
            FieldSpec.Text("原液浓度（%）", "95"),
            FieldSpec.Text("要配成的浓度（%）", "75"),
            FieldSpec.Text("要多少毫升", "500"),
        ) {
            val c1 = pos("原液浓度（%）")
            val c2 = pos("要配成的浓度（%）")
            val v2 = pos("要多少毫升")
            // Keeping c2 ≤ c1 makes v1 ≤ v2, so the water to add is never negative; 95%, 75% and
            // 500 ml need ≈ 394.74 ml of stock and ≈ 105.26 ml of water.
            check(c2 <= c1) { "要配成的浓度不能比原液还高" }
            val v1 = c2 * v2 / c1
            "要原液 ${n(v1)} 毫升　加水 ${n(v2 - v1)} 毫升"
        },

        // ========== 数论 ==========
        calc(
            "prime", "质数判断与分解质因数",
            "试除到 √n",
            FieldSpec.Text("正整数", "360"),
        ) {
            // A decimal entry is truncated by `toLong`. This local `n` is mutated below and hides
            // the formatter `n` inside this lambda.
            var n = any("正整数").toLong()
            check(n >= 2) { "填一个 2 以上的整数" }
            val factors = mutableListOf<String>()
            var d = 2L
            // Trial division only runs while d² ≤ n, and each divisor is divided out completely,
            // so every factor recorded is prime. Whatever remains above 1 afterwards is itself
            // prime; 360 yields 2, 2, 2, 3, 3, 5.
            while (d * d <= n) {
                while (n % d == 0L) { factors += d.toString(); n /= d }
                d++
            }
            if (n > 1) factors += n.toString()
            // A single factor means the input had no smaller divisor, i.e. it is prime.
            if (factors.size == 1) "这是质数" else "分解：" + factors.joinToString(" × ") + "（共 ${factors.size} 个质因子）"
        },

        calc(
            "gcd-lcm", "最大公约数与最小公倍数",
            "辗转相除；lcm = ab/gcd",
            FieldSpec.Text("数 A", "48"),
            FieldSpec.Text("数 B", "180"),
        ) {
            // The originals are kept in x and y because the Euclid loop overwrites a and b. 48 and
            // 180 end with a = 12, and the LCM is 48/12·180 = 720, dividing first to keep the
            // product smaller.
            var a = pos("数 A").toLong(); var b = pos("数 B").toLong()
            val x = a; val y = b
            while (b != 0L) { val t = b; b = a % b; a = t }
            "最大公约数 $a　最小公倍数 ${x / a * y}"
        },

        calc(
            "base", "任意进制转换",
            "十进制转 2 到 36 任意进制，附带二进制",
            FieldSpec.Text("十进制数", "2026"),
            FieldSpec.Text("目标进制（2-36）", "16"),
        ) {
            val n = any("十进制数").toLong()
            // The base is truncated before the range check. `toString(base)` uses lowercase
            // letters above 9, hence the uppercase call: 2026 in base 16 shows as 7EA. For
            // negative input the base form has a minus sign while `toBinaryString` shows the
            // 64-bit two's-complement bits.
            val base = pos("目标进制（2-36）").toInt()
            check(base in 2..36) { "进制在 2 到 36 之间" }
            "按 $base 进制是 ${n.toString(base).uppercase()}　二进制 ${java.lang.Long.toBinaryString(n)}"
        },

        calc(
            "roman", "罗马数字互转",
            "1 到 3999",
            FieldSpec.Text("阿拉伯数字（或罗马数字）", "2026"),
        ) {
            val raw = text("阿拉伯数字（或罗马数字）")
            // Text that parses as a whole number is converted to Roman; anything else falls
            // through `?:` to the Roman-to-number branch.
            raw.toLongOrNull()?.let { n ->
                check(n in 1..3999) { "范围 1 到 3999" }
                var left = n
                val vals = listOf(
                    1000 to "M", 900 to "CM", 500 to "D", 400 to "CD",
                    100 to "C", 90 to "XC", 50 to "L", 40 to "XL",
                    10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I"
                )
                val sb = StringBuilder()
                // Greedy over descending values that include the subtractive pairs; 2026 takes MM,
                // then XX, then VI, giving MMXXVI.
                for ((v, sym) in vals) {
                    val c = (left / v).toInt()
                    sb.append(sym.repeat(c))
                    left -= c.toLong() * v
                }
                "罗马写法 $sb"
            } ?: run {
                val map = mapOf('I' to 1, 'V' to 5, 'X' to 10, 'L' to 50,
                    'C' to 100, 'D' to 500, 'M' to 1000)
                var total = 0
                var prev = 0
                // Reading right to left, `prev` holds the largest value seen so far, and a smaller
                // symbol is subtracted; MCMXCIV gives 5−1+100−10+1000−100+1000 = 1994. Letters are
                // matched in any case, and any other character stops with an error.
                for (ch in raw.reversed()) {
                    val v = map[ch.uppercaseChar()] ?: error("这不是罗马数字")
                    total += if (v < prev) -v else { prev = v; v }
                }
                "对应的数 $total"
            }
        },

        // ========== 方程 / 数列 / 对数 / 三角 ==========
        calc(
            "quadratic", "一元二次方程",
            "ax²+bx+c=0，判别式 b²−4ac",
            FieldSpec.Text("a", "1"),
            FieldSpec.Text("b", "-5"),
            FieldSpec.Text("c", "6"),
        ) {
            val a = any("a"); val b = any("b"); val c = any("c")
            // With a = 0, every formula below would divide by zero.
            check(a != 0.0) { "a 是 0 就不是二次方程了，按一次方程算" }
            val disc = b * b - 4 * a * c
            // Zero is tested exactly; 1, −5, 6 give a discriminant of 1 and roots 3 and 2. A
            // negative discriminant reports the complex pair as −b/2a ± √(−disc)/2a.
            when {
                disc > 0 -> {
                    val r1 = (-b + sqrt(disc)) / (2 * a)
                    val r2 = (-b - sqrt(disc)) / (2 * a)
                    "两个实根 x₁=${n(r1)}　x₂=${n(r2)}　判别式 ${n(disc)}"
                }
                disc == 0.0 -> "重根 x=${n(-b / (2 * a))}　判别式 0"
                else -> "没有实根　判别式 ${n(disc)}　虚根 ${n(-b / (2 * a))} ± ${n(sqrt(-disc) / (2 * a))}i"
            }
        },

        calc(
            "linear2", "二元一次方程组",
            "ax+by=e，cx+dy=f，克莱姆法则",
            FieldSpec.Text("a", "2"), FieldSpec.Text("b", "3"), FieldSpec.Text("e", "8"),
            FieldSpec.Text("c", "1"), FieldSpec.Text("d", "-1"), FieldSpec.Text("f", "1"),
        ) {
            val a = any("a"); val b = any("b"); val e = any("e")
            val c = any("c"); val d = any("d"); val f = any("f")
            // Cramer's rule with det = ad − bc; the sample 2x+3y = 8, x−y = 1 has det −5 and gives
            // x = −11/−5 = 2.2 and y = −6/−5 = 1.2.
            val det = a * d - b * c
            check(det != 0.0) { "这两条直线平行或重合，没有唯一解" }
            val x = (e * d - b * f) / det
            val y = (a * f - e * c) / det
            "x = ${n(x)}　y = ${n(y)}　行列式 ${n(det)}"
        },

        calc(
            "fib", "斐波那契与阶乘",
            "第 n 项 / n!",
            FieldSpec.Text("n", "12"),
            FieldSpec.Text("算哪个（斐波那契 / 阶乘）", "斐波那契"),
        ) {
            // `n` is clamped to 0..90; any answer starting with 阶 picks the factorial, and
            // everything else the Fibonacci branch.
            val k = pos("n").toInt().coerceIn(0, 90)
            if (text("算哪个（斐波那契 / 阶乘）").startsWith("阶")) {
                // 20! still fits in a Long, but 21! would overflow it.
                check(k <= 20) { "阶乘超过 20 就放不下普通数了" }
                var f = 1L
                for (i in 2..k) f *= i
                "$k! = $f"
            } else {
                // After k steps, a holds F(k), counting F(0) = 0, so k = 12 gives 144; Doubles are
                // used so larger k does not overflow.
                var a = 0.0; var b = 1.0
                repeat(k) { val t = a + b; a = b; b = t }
                "第 $k 项（从 0 起）= ${n(a)}"
            }
        },

        calc(
            "log", "对数与指数",
            "logₐb、e^x、10^x",
            FieldSpec.Text("底 a", "2"),
            FieldSpec.Text("真数 b", "1024"),
        ) {
            val a = pos("底 a"); val b = pos("真数 b")
            // A base of 1 would make ln(a) zero in the change-of-base division ln b / ln a; base 2
            // with 1024 gives 10.
            check(a != 1.0) { "底不能是 1" }
            "log$a($b) = ${n(ln(b) / ln(a))}　ln $b = ${n(ln(b))}　log10 $b = ${n(log10(b))}"
        },

        calc(
            "trig", "三角函数", "给角度，出六个函数值",
            FieldSpec.Text("角度（度）", "37"),
        ) {
            val rad = Math.toRadians(any("角度（度）"))
            "sin ${n(sin(rad))}　cos ${n(cos(rad))}　tan ${n(tan(rad))}　弧度 ${n(rad)}"
        },

        calc(
            "vec", "两点距离与中点",
            "平面直角坐标",
            FieldSpec.Text("x1", "1"), FieldSpec.Text("y1", "2"),
            FieldSpec.Text("x2", "4"), FieldSpec.Text("y2", "6"),
        ) {
            // A vertical segment (x1 = x2) gets NaN as its slope instead of a division by zero.
            val x1 = any("x1"); val y1 = any("y1"); val x2 = any("x2"); val y2 = any("y2")
            "距离 ${n(sqrt((x2 - x1).pow(2) + (y2 - y1).pow(2)))}" +
                "　中点 (${n((x1 + x2) / 2)}, ${n((y1 + y2) / 2)})" +
                "　斜率 ${n(if (x2 == x1) Double.NaN else (y2 - y1) / (x2 - x1))}"
        },

        calc(
            "body-surface", "体表面积",
            "Mosteller：√(身高cm×体重kg/3600)",
            FieldSpec.Text("身高（厘米）", "170"),
            FieldSpec.Text("体重（公斤）", "65"),
        ) {
            // 170 cm and 65 kg give √(11050/3600) ≈ 1.75 m².
            val h = pos("身高（厘米）"); val w = pos("体重（公斤）")
            "体表面积 ${n(sqrt(h * w / 3600))} 平方米"
        },

        calc(
            "ev", "电动车里程与电耗",
            "电池度数 ÷ 百公里电耗 × 折扣",
            FieldSpec.Text("电池容量（度）", "60"),
            FieldSpec.Text("标称电耗（度/百公里）", "13"),
            FieldSpec.Text("实际折扣（0-1）", "0.8"),
        ) {
            val bat = pos("电池容量（度）")
            val cons = pos("标称电耗（度/百公里）")
            // The factor is clamped to 0.1..1, so a range is never scaled up; 60 kWh at 13 per 100
            // km with 0.8 gives ≈ 369.2 km, and the per-km use is raised by the same factor.
            val disc = pos("实际折扣（0-1）").coerceIn(0.1, 1.0)
            "实际大约 ${n(bat / cons * 100 * disc)} 公里" +
                "　满电每公里约 ${n(cons / 100 / disc)} 度"
        },

        calc(
            "fuel-cost", "每公里油费", "油耗 × 油价 ÷ 100",
            FieldSpec.Text("百公里油耗（升）", "7.5"),
            FieldSpec.Text("油价（元每升）", "7.8"),
        ) {
            val l = pos("百公里油耗（升）"); val p = pos("油价（元每升）")
            "每公里 ${n(l * p / 100)} 元　跑 100 公里 ${n(l * p)} 元"
        },

        calc(
            "tip", "小费与 AA",
            "总额按百分比分摊",
            FieldSpec.Text("消费总额", "680"),
            FieldSpec.Text("小费比例（%）", "10"),
            FieldSpec.Text("几个人分", "4"),
        ) {
            val total = pos("消费总额")
            val pct = pos("小费比例（%）")
            // The head count is truncated and floored at 1, so the division never hits zero; 680
            // with 10% over 4 people is 748, or 187 each.
            val k = pos("几个人分").toInt().coerceAtLeast(1)
            val withTip = total * (1 + pct / 100)
            "含小费 ${n(withTip)} 元　每人 ${n(withTip / k)} 元"
        },

        // ========== 折扣 / 跑步 / 身体 ==========
        calc(
            "discount", "折扣与满减",
            "打几折、满减后到手价、相当于几折",
            FieldSpec.Text("原价", "299"),
            FieldSpec.Text("折扣（几折，如 8.5）", "8.5"),
            FieldSpec.Text("满减（满 X 减 Y 的 Y）", "30"),
        ) {
            val price = pos("原价")
            // The discount is in tenths (8.5 means 85%) and clamped to 0.1..10. The Y amount is
            // always subtracted and the price floored at 0: 299·0.85 − 30 = 224.15, about 7.50
            // tenths.
            val z = pos("折扣（几折，如 8.5）").coerceIn(0.1, 10.0)
            val k = any("满减（满 X 减 Y 的 Y）")
            val after = maxOf(price * z / 10 - k, 0.0)
            "到手 ${n(after)} 元　相当于 ${n(after / price * 10)} 折" +
                "　省了 ${n(price - after)} 元"
        },

        calc(
            "avg-pace", "跑步配速", "总时间 ÷ 距离 = 每公里几分钟",
            FieldSpec.Text("距离（公里）", "5"),
            FieldSpec.Text("用时（分钟）", "27.5"),
        ) {
            val d = pos("距离（公里）"); val t = pos("用时（分钟）")
            val pace = t / d
            // The pace is split into whole minutes and truncated seconds; 27.5 minutes over 5 km
            // is 5.5, shown as 5'30".
            val min = pace.toInt(); val sec = ((pace - min) * 60).toInt()
            "配速 $min'${sec}\"/公里　时速 ${n(d / (t / 60))} km/h" +
                "　每 500 米 ${n(pace / 2)} 分钟"
        },

        calc(
            "bmi", "身体质量指数", "体重 ÷ 身高²，附中国口径分级",
            FieldSpec.Text("身高（厘米）", "170"),
            FieldSpec.Text("体重（公斤）", "65"),
        ) {
            val h = pos("身高（厘米）") / 100
            val w = pos("体重（公斤）")
            val bmi = w / (h * h)
            // Bands are below 18.5, below 24, below 28 and above, with h already in metres; 170 cm
            // and 65 kg give 22.49, a normal reading with a range of 53.47–69.36 kg.
            val grade = when {
                bmi < 18.5 -> "偏瘦，标准体重区间 ${n(18.5 * h * h)}–${n(24 * h * h)} 公斤"
                bmi < 24.0 -> "正常，标准体重区间 ${n(18.5 * h * h)}–${n(24 * h * h)} 公斤"
                bmi < 28.0 -> "偏胖，回到 24 以下要减 ${n(w - 24 * h * h)} 公斤"
                else -> "肥胖，回到 24 以下要减 ${n(w - 24 * h * h)} 公斤"
            }
            "BMI ${n(bmi)}　$grade"
        },

        calc(
            "bmr", "基础代谢与每日消耗",
            "Mifflin-St Jeor 公式，再乘活动系数",
            FieldSpec.Text("性别（男 / 女）", "男"),
            FieldSpec.Text("年龄", "30"),
            FieldSpec.Text("身高（厘米）", "170"),
            FieldSpec.Text("体重（公斤）", "65"),
            FieldSpec.Text("活动量（久坐 / 轻度 / 中度 / 重度）", "轻度"),
        ) {
            val male = text("性别（男 / 女）").startsWith("男")
            val age = pos("年龄"); val h = pos("身高（厘米）"); val w = pos("体重（公斤）")
            // +5 for men, −161 otherwise; a 30-year-old man of 170 cm and 65 kg gets 650 + 1062.5
            // − 150 + 5 = 1567.5.
            val bmr = 10 * w + 6.25 * h - 5 * age + if (male) 5 else -161
            // Activity is matched by its first characters, and anything unmatched, including 轻度,
            // uses 1.375, so the example burns ≈ 2155.3 per day.
            val k = when {
                text("活动量（久坐 / 轻度 / 中度 / 重度）").startsWith("久坐") -> 1.2
                text("活动量（久坐 / 轻度 / 中度 / 重度）").startsWith("中度") -> 1.55
                text("活动量（久坐 / 轻度 / 中度 / 重度）").startsWith("重度") -> 1.725
                else -> 1.375
            }
            "基础代谢 ${n(bmr)} 大卡　每日消耗约 ${n(bmr * k)} 大卡　减脂按 ${n(bmr * k * 0.8)} 大卡吃"
        },

        calc(
            "water", "每天喝水量", "体重 × 30~35 毫升，运动再加",
            FieldSpec.Text("体重（公斤）", "65"),
            FieldSpec.Text("每天运动（分钟）", "30"),
        ) {
            val w = pos("体重（公斤）")
            val ex = any("每天运动（分钟）").coerceAtLeast(0.0)
            // Each 30 minutes of exercise adds 350–500 ml on top of 30–35 ml per kg; 65 kg with 30
            // minutes gives 2300–2775 ml.
            val lo = w * 30 + ex / 30 * 350
            val hi = w * 35 + ex / 30 * 500
            "大约 ${n(lo)} – ${n(hi)} 毫升　合 ${n(lo / 250)} 杯（250 毫升一杯）"
        },

        calc(
            "sleep", "睡眠周期闹钟",
            "90 分钟一轮，倒推该几点睡/几点起",
            FieldSpec.Text("几点起床（24 小时制，可带小数）", "7"),
            FieldSpec.Text("要睡几轮（1 轮 90 分钟）", "5"),
        ) {
            val rise = any("几点起床（24 小时制，可带小数）")
            // Cycles are clamped to 1..8; a bedtime before midnight comes out negative and
            // `fmtClock` wraps it, so rising at 7 after 5 cycles gives 23:30.
            val cycles = pos("要睡几轮（1 轮 90 分钟）").toInt().coerceIn(1, 8)
            val sleepHours = cycles * 1.5
            val bed = rise - sleepHours
            "睡 $cycles 轮共 ${n(sleepHours)} 小时　应该在 ${fmtClock(bed)} 前入睡" +
                "（含 15 分钟入睡时间则 ${fmtClock(bed - 0.25)}）"
        },

        // ========== 日期 / 时间 ==========
        calc(
            "age", "精确年龄与天数", "从生日到今天",
            FieldSpec.Text("生日（yyyy-MM-dd）", "1995-06-15"),
        ) {
            val b = parseDate(text("生日（yyyy-MM-dd）"))
            val today = Calendar.getInstance()
            var years = today.get(Calendar.YEAR) - b.get(Calendar.YEAR)
            // The age drops by one while today's day-of-year is still before the birth date's.
            if (today.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) years--
            val days = (today.time.time - b.time.time) / 86_400_000
            "$years 岁　一共活了 ${days} 天　约 ${n(days / 365.25 * 12)} 个月" +
                "　下次生日还有 ${nextBirthdayDays(b, today)} 天"
        },

        calc(
            "date-diff", "两个日期相差", "天数、周数、月数、工作日均算",
            FieldSpec.Text("开始（yyyy-MM-dd）", "2026-01-01"),
            FieldSpec.Text("结束（yyyy-MM-dd）", "2026-10-22"),
        ) {
            val a = parseDate(text("开始（yyyy-MM-dd）"))
            val b = parseDate(text("结束（yyyy-MM-dd）"))
            // Both dates sit at local midnight, and integer division by a day's milliseconds
            // truncates toward zero.
            val days = (b.time.time - a.time.time) / 86_400_000
            val work = countWorkdays(a, b)
            "相差 ${days} 天（${n(days / 7.0)} 周）　工作日约 $work 天　月数约 ${n(days / 30.44)}"
        },

        calc(
            "weekday", "某天是星期几", "蔡勒/基姆拉尔森公式，直接给结果",
            FieldSpec.Text("日期（yyyy-MM-dd）", "2026-10-22"),
        ) {
            val d = parseDate(text("日期（yyyy-MM-dd）"))
            val w = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
            // `DAY_OF_WEEK` runs 1 (Sunday) to 7 (Saturday), which is why the name array starts
            // with Sunday and is indexed with dow − 1.
            val dow = d.get(Calendar.DAY_OF_WEEK)
            "是 ${w[dow - 1]}　这一年过了 ${d.get(Calendar.DAY_OF_YEAR)} / " +
                "${if (isLeap(d.get(Calendar.YEAR))) 366 else 365} 天"
        },

        calc(
            "countdown", "还有多少天", "从今天到目标日",
            FieldSpec.Text("目标日期（yyyy-MM-dd）", "2027-01-01"),
        ) {
            val t = parseDate(text("目标日期（yyyy-MM-dd）"))
            // The target is midnight but the current moment includes the time of day; truncation
            // toward zero makes today's date show as 0 days left rather than past.
            val days = (t.time.time - System.currentTimeMillis()) / 86_400_000
            if (days < 0) "那天已经过去了 ${-days} 天"
            else "还有 $days 天　合 ${n(days / 7.0)} 周　${n(days / 30.44)} 个月"
        },

        calc(
            "clock-add", "时间加减", "给时刻，加/减若干分钟",
            FieldSpec.Text("开始时刻（24 小时制，如 9:40）", "9:40"),
            FieldSpec.Text("加多少分钟（负数是往前）", "125"),
        ) {
            // The start time is converted to minutes after midnight; 9:40 is 580, and adding 125
            // gives 705, shown as 11:45.
            val t = parseClock(text("开始时刻（24 小时制，如 9:40）"))
            val add = any("加多少分钟（负数是往前）").toInt()
            // 先加 100 天的分钟数，让往前减的结果也落在当天之内
            val total = (add + t + 144000) % 1440
            "结果 ${total / 60}:${"%02d".format(total % 60)}　跨度 ${n(abs(any("加多少分钟（负数是往前）")) / 60)} 小时"
        },

        // ========== 买菜 / 颜色 ==========
        calc(
            "unit-price", "单价比较", "同样东西哪个规格划算",
            FieldSpec.Text("A 价格", "29.9"),
            FieldSpec.Text("A 数量（克/毫升/个）", "500"),
            FieldSpec.Text("B 价格", "49.9"),
            FieldSpec.Text("B 数量（克/毫升/个）", "900"),
        ) {
            // Price per unit for each option; 29.9/500 ≈ 0.0598 against 49.9/900 ≈ 0.0554 makes B
            // ≈ 7.3% cheaper. Equal unit prices fall to the B branch.
            val ua = pos("A 价格") / pos("A 数量（克/毫升/个）")
            val ub = pos("B 价格") / pos("B 数量（克/毫升/个）")
            "A 每单位 ${n(ua * 100)}（百元口径）　B 每单位 ${n(ub * 100)}" +
                "　${if (ua < ub) "A 划算，便宜 ${n((ub - ua) / ub * 100)}" else "B 划算，便宜 ${n((ua - ub) / ua * 100)}"}%"
        },

        calc(
            "cmyk", "颜色模式换算", "RGB 转 CMYK、HSL",
            FieldSpec.Text("R（0-255）", "52"),
            FieldSpec.Text("G（0-255）", "199"),
            FieldSpec.Text("B（0-255）", "89"),
        ) {
            val r = any("R（0-255）") / 255.0
            val g = any("G（0-255）") / 255.0
            val b = any("B（0-255）") / 255.0
            // K is 1 minus the brightest channel. Pure black makes K = 1 and the guards return 0
            // instead of dividing by zero; (52, 199, 89) gives K ≈ 21.96% and C ≈ 73.87%.
            val k = 1 - maxOf(r, g, b)
            val c = if (k == 1.0) 0.0 else (1 - r - k) / (1 - k)
            val m = if (k == 1.0) 0.0 else (1 - g - k) / (1 - k)
            val y = if (k == 1.0) 0.0 else (1 - b - k) / (1 - k)
            // Each channel is rounded back to 0–255 and written as two hex digits, so (52, 199,
            // 89) becomes 34C759.
            val hex = listOf(r, g, b).joinToString("") { "%02X".format(round(255 * it).toInt()) }
            "CMYK ${n(c * 100)}/${n(m * 100)}/${n(y * 100)}/${n(k * 100)}　十六进制 #%s".format(hex)
        },
    )
}

/** 小助手：注册一个“数字进去、算式摆出来”型的三件套。 */
private fun calc(
    id: String, title: String, summary: String,
    vararg fields: FieldSpec,
    keywords: List<String> = emptyList(),
    button: String = "",
    run: Inputs.() -> String
): ToolDescriptor = textTool(
    Category.CALC, "" + id, title, summary,
    keywords = keywords + listOf("", ""),
    fields = *fields, button = button, run = run
)

/**
 * Reads the field with NaN as the fallback, so a blank or unparseable entry is caught by the NaN
 * test; zero and negatives fail the second test.
 */
internal fun Inputs.pos(label: String): Double = num(label, Double.NaN).let {
    if (it.isNaN()) error("" + label + "」那栏没填数字")
    if (it <= 0) error("" + label + "」要填一个大于 0 的数")
    it
}

/**
 * Same as `pos` but without the sign rule, for fields where zero or negatives make sense, such as
 * coefficients and coordinates.
 */
internal fun Inputs.any(label: String): Double = num(label, Double.NaN).let {
    if (it.isNaN()) error("" + label + "」那栏没填数字")
    it
}

/** 把一栏输入拆开，捞出其中所有的数。 */
internal fun Inputs.list(label: String): DoubleArray =
    raw(label).split(*charArrayOf()).mapNotNull { token ->
        token.trim().filter { it.isDigit() || it == '.' || it == '-' }.toDoubleOrNull()
    }.toDoubleArray()

/** 把算出来的数格式化成文字；算不出时给出提示。 */
internal fun n(x: Double): String = when {
    // NaN and infinities, including the NaN that tools substitute for a zero divisor, become a
    // hint to check the input.
    x.isNaN() || x.isInfinite() -> "算不出（检查输入的数）"
    // Non-zero values at or above 1e15 or below 1e-9 in magnitude take a separate format from
    // ordinary values; exact zero always uses the ordinary branch.
    x != 0.0 && (kotlin.math.abs(x) >= 1e15 || kotlin.math.abs(x) < 1e-9) ->
        "".format(x)
    else -> "".format(x).trimEnd('0').trimEnd(*charArrayOf()).ifBlank { "0" }
}

/** 把小数小时折进一天里，换成“时:分”。 */
internal fun fmtClock(h: Double): String {
    // The double modulo maps any hour, negative or beyond 24, into [0, 24); −0.5 becomes 23.5.
    val t = (h % 24 + 24) % 24
    // Minutes are truncated, not rounded, so 23.5 shows as 23:30.
    val hh = t.toInt(); val mm = ((t - hh) * 60).toInt()
    return "$hh:" + "".format(mm)
}

/** “9:40” → 580（分钟数）。 */
internal fun parseClock(s: String): Int {
    val p = s.split(*charArrayOf())
    // Only the hour is required; missing or unreadable minutes count as 0.
    val h = p.getOrNull(0)?.toDoubleOrNull() ?: error("时刻写成 9:40 这样")
    val m = p.getOrNull(1)?.toDoubleOrNull() ?: 0.0
    // A fractional hour is kept until this final truncation, so an hour of 9.5 with no minutes
    // yields 570.
    return (60 * h + m).toInt()
}

/** 年、月、日三个数 → Calendar。 */
internal fun parseDate(s: String): Calendar {
    // Tokens that are not integers are dropped, and the first three integers are taken as year,
    // month and day.
    val p = s.trim().split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
    if (p.size < 3) error("")
    // `clear()` zeroes the time fields so the result is local midnight; `Calendar` months are
    // 0-based, hence the −1.
    return Calendar.getInstance().apply { clear(); set(p[0], p[1] - 1, p[2]) }
}

/** 闰年判断。 */
internal fun isLeap(y: Int) = y % 4 == 0 && y % 100 != 0 || y % 400 == 0

/** 距下一个生日还有几天：从出生日起一年年往后推，取第一个没过的。 */
internal fun nextBirthdayDays(birth: Calendar, now: Calendar): Long {
    // Works on clones, so `add` below never changes the caller's birth date, and `start` is today
    // truncated to midnight.
    val b = birth.clone() as Calendar
    val start = (now.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // 已过则顶到下一年
    while (true) {
        val cand = b
        // The birth date is moved forward a year at a time until it reaches today's midnight or
        // later, so a birthday that falls today returns 0.
        val inRange = cand.timeInMillis >= start.timeInMillis
        // Rounding the day count absorbs the odd hour a daylight-saving shift adds to or removes
        // from the millisecond gap.
        if (inRange) return round((cand.timeInMillis - start.timeInMillis) / 86_400_000.0).toLong()
        b.add(Calendar.YEAR, 1)
    }
}

/** 周一到周五的天数（不含起始日，含结束日；结束早于起始时为负）。 */
internal fun countWorkdays(a: Calendar, b: Calendar): Long {
    // A reversed range is counted forwards and negated, so the sign shows the direction.
    if (b.timeInMillis < a.timeInMillis) return -countWorkdays(b, a)
    var n = 0L
    val x = a.clone() as Calendar
    // Starting one day after a excludes the start date, while the `<=` loop includes b; from a
    // Friday to the following Monday counts just the Monday.
    x.add(Calendar.DAY_OF_YEAR, 1)
    while (x.timeInMillis <= b.timeInMillis) {
        val dow = x.get(Calendar.DAY_OF_WEEK)
        // Only Saturday and Sunday are skipped; every other weekday counts.
        if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) n++
        x.add(Calendar.DAY_OF_YEAR, 1)
    }
    return n
}
