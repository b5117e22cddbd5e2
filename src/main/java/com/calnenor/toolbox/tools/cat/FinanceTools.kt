/*
 * Builds a fixed list of loan, tax, salary, investment, pricing and household-cost calculators,
 * each made by fin from an id, a title, a summary line, its input fields and a receiver lambda
 * that turns the filled-in Inputs into one result string. Each lambda reads its fields by label
 * through p, which requires a number above zero, or a, which accepts any number, and formats each
 * amount through m. Bad input stops a lambda early with check or error, which throw
 * IllegalStateException carrying a message for the user. The loan tools share the level-payment
 * formula, and totalPaidOver, monthlyPayment and presentValueOf package it.
 */
package com.calnenor.toolbox.tools.cat

import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.ui.textTool

/** 金融计算：等额本息、提前还款、能承受多少贷款、真实利率等。 */
object FinanceTools {

    /**
     * Gives the total repaid on a level-payment loan: the annual percent is turned into a monthly
     * rate, the monthly payment is worked out, and that payment is multiplied by the month count;
     * e.g. 300,000 at 4.5% over 10 years is about 3,109 a month and about 373,000 in total. Both
     * callers read rate with p, so it is above zero; a year count below 1 truncates to 0 months
     * and the result is NaN.
     */
    private fun totalPaidOver(
        pr: Double, rate: Double, years: Int
    ): Double {
        val r = rate / 100 / 12
        val k = years * 12
        val f = (1 + r).pow(k)
        return pr * r * f / (f - 1) * k
    }

    /**
     * Works out a monthly payment with the term taken from the "剩余年限" field of inputs, not from a
     * parameter, so it only fits tools that have that field. toInt truncates it, so 22.7 years
     * becomes 264 months.
     */
    private fun monthlyPayment(
        inputs: Inputs, pr: Double, rr: Double
    ): Double {
        val r = rr / 100 / 12
        val k = inputs.p("剩余年限").toInt() * 12
        val f = (1 + r).pow(k)
        return pr * r * f / (f - 1)
    }

    /** 每期还 pay、共 k 期在每期利率 rr 下的现值；rr 为 0 时就是还款总额。 */
    private fun presentValueOf(pay: Double, k: Int, rr: Double): Double =
        if (rr == 0.0) k * pay else (1 - (1 + rr).pow(-k)) * pay / rr

    /**
     * Built once when FinanceTools is first used. Entries appear in the order written.
     */
    val list: List<ToolDescriptor> = listOf(
        fin(
            "annuity", "等额本息月供",
            "月供 = 本金×月利率×(1+月利率)^期数 ÷ ((1+月利率)^期数−1)",
            FieldSpec.Text("贷款本金（元）", "1000000"),
            FieldSpec.Text("年利率（%）", "3.6"),
            FieldSpec.Text("年限", "30")
        ) {
            val pr = p("贷款本金（元）")
            val r = p("年利率（%）") / 100 / 12
            // Years are truncated to whole years before being turned into months. A term under one
            // year gives k = 0, f = 1 and a 0/0 payment, which m shows as its "can't compute"
            // text.
            val k = p("年限").toInt() * 12
            val f = (1 + r).pow(k)
            // 1,000,000 at 3.6% over 30 years: r = 0.003, k = 360, f ≈ 2.94, payment about 4,546,
            // total about 1,636,700. The first-year interest figure pr×r×12 = 36,000 ignores the
            // principal repaid during that year.
            val pay = pr * r * f / (f - 1)
            "月供 ${m(pay)} 元　共还 ${m(pay * k)} 元　利息 ${
                m(pay * k - pr)
            } 元　第 1 年利息约 ${m(pr * r * 12)} 元"
        },
        // —— 等额本金：每月本金固定，利息递减，与等额本息并列 ——
        fin(
            "annuity-principal", "等额本金首月与末月",
            "每月本金固定，利息按剩余本金算",
            FieldSpec.Text("贷款本金（元）", "1000000"),
            FieldSpec.Text("年利率（%）", "3.6"),
            FieldSpec.Text("年限", "30")
        ) {
            val pr = p("贷款本金（元）")
            val r = p("年利率（%）") / 100 / 12
            val k = p("年限").toInt() * 12
            // With fixed principal each month, the payment falls by base×r every month, so the
            // total paid is a straight-line average of first and last times k. For 1,000,000 at
            // 3.6% over 30 years: base ≈ 2,777.78, first ≈ 5,777.78, last ≈ 2,786.11, total
            // interest ≈ 541,500.
            val base = pr / k
            val first = pr * r + base; val last = base * r + base
            "首月 ${m(first)} 元　末月 ${m(last)} 元　每月递减约 ${
                m(base * r)
            } 元　总利息 ${m(k * (first + last) / 2 - pr)} 元"
        },
        fin(
            "prepay", "提前还款省多少",
            "还掉一部分后按剩余期限重算月供",
            FieldSpec.Text("原始本金（元）", "1000000"),
            FieldSpec.Text("年利率（%）", "3.6"),
            FieldSpec.Text("总年限", "30"),
            FieldSpec.Text("已还年限", "5"),
            FieldSpec.Text("这次提前还（元）", "200000")
        ) {
            val pr = p("原始本金（元）")
            val r0 = p("年利率（%）") / 100 / 12
            val n0 = p("总年限").toInt() * 12
            val done = p("已还年限").toInt() * 12
            val cut = p("这次提前还（元）")
            val f0 = (1 + r0).pow(n0)
            // The payment comes from the original full schedule. The balance formula below then
            // gives what is still owed after done months of it.
            val pay = pr * r0 * f0 / (f0 - 1)
            // 已还后余额 L=P(1+r)^k−pay((1+r)^k−1)/r
            val rest = pr * (1 + r0).pow(done) -
                    pay * ((1 + r0).pow(done) - 1) / r0
            // A prepayment larger than the balance clamps the remaining principal to 0, so the new
            // payment is 0 rather than negative.
            val left = (rest - cut).coerceAtLeast(0.0)
            val f1 = (1 + r0).pow(n0 - done)
            // The remaining term n0 − done is kept, and the payment is recomputed on the reduced
            // balance. When the paid years reach or pass the total term, there is nothing left to
            // spread and the payment is 0.
            val newPay = if (n0 - done <= 0) 0.0
                else left * r0 * f1 / (f1 - 1)
            // Interest saved = (old − new payment) × remaining
            // months − the prepaid amount. For example, 1,000,000 at 3.6% over 30 years gives a
            // payment of about 4546.6. After 5 years the balance is about 894,000, and prepaying
            // 200,000 leaves about 694,000.
            val saveInterest = (pay - newPay) *
                    (n0 - done) - cut
            "已还后还剩本金 ${m(rest)} 元　还掉 ${
                m(cut)
            } 后剩 ${m(left)} 元　月供从 ${m(pay)
            } 降到 ${m(newPay)} 元　期限不变可少付利息约 ${
                m(saveInterest)} 元"
        },
        fin(
            "affordable", "能承受多少贷款",
            "按收入比例倒推可贷本金",
            FieldSpec.Text("月收入（元）", "15000"),
            FieldSpec.Text("月供占收入（%）", "40"),
            FieldSpec.Text("年利率（%）", "3.6"),
            FieldSpec.Text("年限", "30")
        ) {
            val inc = p("月收入（元）")
            val ratio = p("月供占收入（%）") / 100
            val r = p("年利率（%）") / 100 / 12
            val k = p("年限").toInt() * 12
            val pay = inc * ratio
            val f = (1 + r).pow(k)
            // Inverts the level-payment formula to get principal from payment. 15,000 × 40% =
            // 6,000 a month at 3.6% over 30 years gives a loan of about 1,319,700.
            val loan = (f - 1) * pay / (r * f)
            "月供上限 ${m(pay)} 元　大约可贷 ${
                m(loan)} 元"
        },
        fin(
            "lpr", "LPR 加减点后的利率", "基点 1 = 0.01%",
            FieldSpec.Text("LPR（%）", "3.6"),
            FieldSpec.Text("加点（正数）/ 减点（负数），单位基点", "-20")
        ) {
            // Both values are read with a: basis points may be negative or zero, so the
            // positive-only reader p cannot be used for them.
            val l = a("LPR（%）")
            val b = a("加点（正数）/ 减点（负数），单位基点")
            // Basis points are converted to percent by dividing by 100, so −20 on an LPR of 3.6
            // gives 3.4.
            val real = b / 100 + l
            // The sign of b picks the wording. abs keeps the "lower" case from printing a negative
            // number.
            val direct = when {
                b < 0 -> "比 LPR 低 ${abs(b / 100)} 个点"
                b > 0 -> "比 LPR 高 ${b / 100} 个点"
                else -> "等于 LPR"
            }
            "实际年利率 ${m(real)}%　$direct"
        },
        fin(
            "interest-diff", "利率差一年多付多少",
            "同样本金，两个利率的差额",
            FieldSpec.Text("本金（元）", "1000000"),
            FieldSpec.Text("原利率（%）", "4.2"),
            FieldSpec.Text("新利率（%）", "3.6")
        ) {
            val pr = p("本金（元）")
            val a = p("原利率（%）")
            val b = p("新利率（%）")
            // First-year difference as simple interest on the full principal, e.g. (4.2 − 3.6) ×
            // 1,000,000 / 100 = 6,000.
            val yearly = (a - b) * pr / 100
            "一年差 ${m(yearly)} 元　三十年" +
                "按等额本息大约差 ${m(yearly * 15.5)} 元（粗算）"
        },
        fin(
            "tax-income", "个税年度应纳税",
            "综合所得：减 6 万起征点、专项扣除后按七级累进",
            FieldSpec.Text("年度收入（元）", "240000"),
            FieldSpec.Text("五险一金等专项扣除（元）", "36000"),
            FieldSpec.Text("专项附加扣除（元）", "24000")
        ) {
            val g = p("年度收入（元）")
            val d1 = a("五险一金等专项扣除（元）")
            val d2 = a("专项附加扣除（元）")
            // The two deduction fields use a, so zero is accepted. Taxable income never goes below
            // 0. Default inputs give 240,000 − 60,000 − 36,000 − 24,000 = 120,000.
            val taxable = (g - 60000 - d1 - d2).coerceAtLeast(0.0)
            val brackets = listOf(36000.0 to 0.03, 144000.0 to 0.10,
                300000.0 to 0.15, 420000.0 to 0.20, 660000.0 to 0.30,
                960000.0 to 0.35, Double.MAX_VALUE to 0.45)
            val quick = listOf(0.0, 2520.0, 16920.0, 31920.0,
                52920.0, 85920.0, 181920.0)
            var tax = 0.0
            // Brackets are checked in ascending order of cap, and the first cap not below taxable
            // wins; its rate is applied to the whole amount and the matching quick deduction is
            // subtracted. For 120,000 the 144,000 bracket applies: 12,000 − 2,520 = 9,480. The
            // last cap is Double.MAX_VALUE, so any finite amount matches.
            for ((idx, bracket) in brackets.withIndex()) {
                val (cap, rate) = bracket
                if (taxable <= cap) {
                    tax = taxable * rate - quick[idx]; break
                }
            }
            if (taxable > brackets.last().first) {
                tax = 0.45 * taxable - quick.last()
            }
            // The average burden is measured against gross income, not taxable income: 9,480 /
            // 240,000 ≈ 3.95%.
            val eff = if (g > 0) tax / g * 100 else 0.0
            "应纳税所得 ${m(taxable)} 元　全年个税 ${
                m(tax)} 元　平均税负 ${m(eff)}%　" +
                "每月约 ${m(tax / 12)} 元"
        },
        fin(
            "tax-bonus", "年终奖单独计税",
            "奖金 ÷12 找税率，再按整笔计税",
            FieldSpec.Text("年终奖（元）", "60000")
        ) {
            val b = p("年终奖（元）")
            val q = b / 12
            // The tier is chosen from one twelfth of the bonus, but the rate and the single
            // deduction are applied to the whole bonus. 60,000 / 12 = 5,000 falls in the 10% tier:
            // 6,000 − 210 = 5,790.
            val (rate, ded) = when {
                q <= 3000 -> 0.03 to 0.0
                q <= 12000 -> 0.10 to 210.0
                q <= 25000 -> 0.20 to 1410.0
                q <= 35000 -> 0.25 to 2660.0
                q <= 55000 -> 0.30 to 4410.0
                q <= 80000 -> 0.35 to 7160.0
                else -> 0.45 to 15160.0
            }
            val tax = b * rate - ded
            "单独计税要交 ${m(tax)} 元（税率档 ${
                m(rate * 100)}%）　到手 ${m(b - tax)
                } 元　有效税率 ${m(tax / b * 100)}%"
        },
        fin(
            "salary-hour", "时薪与年薪互算",
            "按每周工时、每年周数折算",
            FieldSpec.Text("月薪（元）", "12000"),
            FieldSpec.Text("每周工作天数", "5"),
            FieldSpec.Text("每天工作小时", "8")
        ) {
            val s = p("月薪（元）")
            val days = p("每周工作天数")
            val hours = p("每天工作小时")
            // Weekly hours times 52 weeks, spread over 12 months: 5 × 8 × 52 / 12 ≈ 173.33 hours,
            // so 12,000 a month is about 69.23 an hour.
            val rent = days * hours * 52 / 12.0  // 年工时摊到月
            "时薪约 ${m(s / rent)} 元　年薪约 ${
                m(12 * s)} 元　每周 ${
                m(days * hours)} 小时　" +
                "月休天数按 4 周算 ${m(21.75)} 天口径"
        },
        fin(
            "raise", "涨薪幅度",
            "从 A 到 B 涨了多少",
            FieldSpec.Text("原工资", "9000"),
            FieldSpec.Text("新工资", "11000")
        ) {
            // 9,000 → 11,000 is a 22.22% raise and 24,000 more a year. The last figure computes (1
            // − a/b)×100, here about 18.18.
            val a = p("原工资")
            val b = p("新工资")
            "涨 ${m((b - a) / a * 100)}%　一年多出 ${
                m((b - a) * 12)} 元　要回到原水平需再涨 ${
                m(if (b != 0.0) (a / b - 1) * -100 else 0.0)}%"
        },
        fin(
            "inflation", "通胀后的购买力",
            "现值 ÷(1+通胀率)^年数",
            FieldSpec.Text("现在的钱（元）", "100000"),
            FieldSpec.Text("年通胀率（%）", "2.5"),
            FieldSpec.Text("年数", "10")
        ) {
            val v = p("现在的钱（元）")
            val r = p("年通胀率（%）") / 100
            val y = p("年数")
            // Discounts over y years, whatever y is, although the label says ten years. 100,000 at
            // 2.5% over 10 years is about 78,120 in today's money, and about 128,008 is needed to
            // keep pace.
            val afterTen = v / (1 + r).pow(y)
            "十年后相当于今天的 ${m(afterTen)} 元　" +
                "要保住购买力十年后得有 ${m((1 + r).pow(y) * v)} 元"
        },
        fin(
            "rule72", "72 法则翻倍年限", "72 ÷ 年化收益率",
            FieldSpec.Text("年化收益率（%）", "6")
        ) {
            val r = p("年化收益率（%）")
            // At 6% the rule of 72 gives 12 years, and the exact ln2/ln(1.06) gives about 11.9. p
            // guarantees r > 0, so neither division is by zero.
            val approx = 72 / r
            val exact = ln(2.0) / ln(1 + r / 100)
            "本金翻倍约需 ${m(approx)} 年　" +
                "精确值 ${m(exact)} 年"
        },
        fin(
            "sip", "每月定投终值", "年金终值公式：A×((1+i)^n−1)/i",
            FieldSpec.Text("每月投入（元）", "2000"),
            FieldSpec.Text("年化收益率（%）", "6"),
            FieldSpec.Text("投多少年", "20")
        ) {
            val a = p("每月投入（元）")
            val r = p("年化收益率（%）") / 100 / 12
            val n = p("投多少年").toInt() * 12
            // Future value of an ordinary annuity. The zero-rate branch avoids a 0/0. 2,000 a
            // month at 0.5% per month for 240 months grows to about 924,000 from 480,000 paid in.
            val end = if (r == 0.0) n * a
            else ((1 + r).pow(n) - 1) * a / r
            val spent = n * a
            "投了 ${m(spent)} 元　" +
                "终值约 ${m(end)} 元　" +
                "赚 ${m(end - spent)} 元"
        },
        fin(
            "pension", "养老金缺口粗算",
            "退休后每月要多少 × 月数 − 已有储备",
            FieldSpec.Text("退休后每月要花（元）", "6000"),
            FieldSpec.Text("要撑多少年", "25"),
            FieldSpec.Text("现在已有储备（元）", "200000"),
            FieldSpec.Text("年化收益（%）", "3")
        ) {
            val need = p("退休后每月要花（元）")
            val y = p("要撑多少年")
            val have = a("现在已有储备（元）")
            val r = p("年化收益（%）") / 100 / 12
            // Years are not truncated here, so 25.5 years gives 306 months. pv is the present
            // value of the monthly needs. 6,000 a month for 300 months at 0.25% is about
            // 1,265,000. The reserve is read with a, so 0 is allowed. The gap is clamped at 0.
            val k = 12 * y
            val pv = if (r == 0.0) need * k
            else (1 - (1 + r).pow(-k)) * need / r
            "退休后一共需要 ${m(pv)} 元　缺口 ${
                m((pv - have).coerceAtLeast(0.0))} 元　" +
                "距退休若还有 N 年，每年要攒 ${
                    m((pv - have).coerceAtLeast(0.0) / 20)} 元" +
                "（按 20 年示例）"
        },
        fin(
            "loan-compare", "两个贷款方案谁便宜",
            "同样本金比总利息",
            FieldSpec.Text("本金（元）", "300000"),
            FieldSpec.Text("方案一：年利率（%）", "4.5"),
            FieldSpec.Text("方案一：年限", "10"),
            FieldSpec.Text("方案二：年利率（%）", "3.9"),
            FieldSpec.Text("方案二：年限", "20")
        ) {
            val pr = p("本金（元）")
            val p1 = totalPaidOver(pr, p("方案一：年利率（%）"),
                p("方案一：年限").toInt())
            val p2 = totalPaidOver(pr, p("方案二：年利率（%）"),
                p("方案二：年限").toInt())
            // saved is always the absolute difference of the two totals.
            val saved = if (p1 < p2) p2 - p1 else p1 - p2
            // The message is chosen by which total is smaller, and a tie takes the second branch.
            // With the defaults, plan one totals about 373,000 and plan two about 432,500, so the
            // first branch is used with a difference of about 59,400.
            val winner = if (p1 < p2) "方案二年限长，月供轻；" +
                    "方案一总利息少 " else "方案二总利息少 "
            "方案一共还 ${m(p1)}（利息 ${m(p1 - pr)}" +
                "）　方案二共还 ${m(p2)}（利息 ${
                    m(p2 - pr)}）　$winner${m(saved)} 元"
        },
        fin(
            "card-install", "信用卡分期真实利率",
            "名义手续费率换算成年化（IRR 近似）",
            FieldSpec.Text("分期金额（元）", "12000"),
            FieldSpec.Text("每期手续费率（%）", "0.6"),
            FieldSpec.Text("期数", "12")
        ) {
            val s = p("分期金额（元）")
            val fee = p("每期手续费率（%）") / 100
            val k = p("期数").toInt()
            // Each fee is charged on the original amount: 12,000 × 0.6% = 72 per period, 864 over
            // 12 periods. The nominal annual rate is 7.2%, and the estimate scales that to 12.96%.
            // k is only used for the total fee.
            val perMonth = s * fee
            // 手续费按初始本金算而本金逐月减少，实际年化按名义的约 1.8 倍估
            val realAnnual = fee * 12 * 1.8
            "每期手续费 ${m(perMonth)} 元　" +
                "共付 ${m(k * perMonth)} 元　" +
                "实际年化约 ${m(realAnnual * 100)}%" +
                "（名义 ${m(12 * fee * 100)}%，" +
                "因为本金在逐月减少）"
        },
        fin(
            "deposit", "定期存款利息", "利息 = 本金 × 年利率 × 年限",
            FieldSpec.Text("本金（元）", "50000"),
            FieldSpec.Text("年利率（%）", "2.0"),
            FieldSpec.Text("存几年", "3")
        ) {
            // Years may be fractional. 50,000 at 2% for 3 years earns 3,000 simple interest, or
            // reaches about 53,060 with annual compounding.
            val pr = p("本金（元）")
            val r = p("年利率（%）") / 100
            val y = p("存几年")
            "到期利息 ${m(pr * r * y)} 元　" +
                "本息合计 ${m((r * y + 1) * pr)} 元　" +
                "若按年复利是 ${m((1 + r).pow(y) * pr)} 元"
        },
        fin(
            "mortgage-rate-cut", "存量房贷降息省多少",
            "两个利率下的月供差",
            FieldSpec.Text("剩余本金（元）", "800000"),
            FieldSpec.Text("原年利率（%）", "4.9"),
            FieldSpec.Text("新年利率（%）", "3.9"),
            FieldSpec.Text("剩余年限", "22")
        ) {
            val pr = p("剩余本金（元）")
            // Both payments use the same remaining balance and the term from the "剩余年限" field.
            // 800,000 over 22 years is about 4,957 at 4.9% and about 4,519 at 3.9%, roughly 439
            // less each month.
            val p1 = monthlyPayment(this, pr, p("原年利率（%）"))
            val p2 = monthlyPayment(this, pr, p("新年利率（%）"))
            "月供 ${m(p1)} → ${m(p2)
                } 元　每月少 ${m(p1 - p2)} 元　" +
                "剩余期限共少 ${m(
                    (p1 - p2) * p("剩余年限") * 12)} 元"
        },
        fin(
            "vat", "含税与不含税互算", "价税分离：不含税 = 含税 ÷(1+税率)",
            FieldSpec.Text("含税金额（元）", "11300"),
            FieldSpec.Text("税率（%）", "13")
        ) {
            val v = p("含税金额（元）")
            val r = p("税率（%）") / 100
            // Splits out the tax from a tax-inclusive amount: 11,300 at 13% gives 10,000 before
            // tax and 1,300 tax.
            val excl = v / (1 + r)
            "不含税 ${m(excl)} 元　" +
                "税额 ${m(v - excl)} 元"
        },
        fin(
            "gross-margin", "毛利率与加价率",
            "毛利÷售价 与 毛利÷成本 不是一回事",
            FieldSpec.Text("成本（元）", "60"),
            FieldSpec.Text("售价（元）", "100")
        ) {
            val c = p("成本（元）")
            val s = p("售价（元）")
            // error throws before any result is built. An equal price and cost is also rejected,
            // which keeps the markup division by c meaningful. The defaults give a 40% margin and
            // a 66.67% markup.
            if (s <= c) error("售价低于成本，这单是亏的：" +
                    "每件亏 ${m(c - s)} 元")
            "毛利 ${m(s - c)} 元　" +
                "毛利率 ${m((s - c) / s * 100)}%　" +
                "加价率 ${m((s - c) / c * 100)}%　" +
                "保本售价 ${m(c)} 元"
        },
        fin(
            "break-even", "保本销量", "固定成本 ÷ 单件毛利",
            FieldSpec.Text("固定成本（元）", "50000"),
            FieldSpec.Text("单件售价（元）", "80"),
            FieldSpec.Text("单件变动成本（元）", "45")
        ) {
            val f = p("固定成本（元）")
            val s = p("单件售价（元）")
            val v = p("单件变动成本（元）")
            // A price at or below the variable cost is rejected before dividing by s − v. The
            // defaults need 50,000 / 35 ≈ 1,428.57 units, not rounded up, and give a 43.75%
            // contribution rate.
            if (s <= v) error("售价盖不住变动成本，卖多少都亏")
            "要卖 ${m(f / (s - v))
                } 件才回本　边际贡献率 ${m((s - v) / s * 100)}%"
        },
        fin(
            "rent-yield", "租售比与回本年限", "年租金 ÷ 房价",
            FieldSpec.Text("房价（元）", "1500000"),
            FieldSpec.Text("月租金（元）", "3000")
        ) {
            // 3,000 × 12 / 1,500,000 = 2.4% a year, and about 41.67 years to earn back the price.
            val h = p("房价（元）")
            val r = p("月租金（元）")
            "年租金收益率 ${m(r * 12 / h * 100)}%　" +
                "不吃不喝回本约 ${m(h / (12 * r))} 年　" +
                "每平米月租 ${m(r)} 元对 ${
                    m(h)} 元房价"
        },
        fin(
            "depreciate", "折旧（直线与双倍余额）",
            "直线：(原值−残值)/年限；双倍余额：账面×2/年限",
            FieldSpec.Text("原值（元）", "200000"),
            FieldSpec.Text("残值（元）", "20000"),
            FieldSpec.Text("年限", "5"),
            FieldSpec.Text("第几年", "2")
        ) {
            val c0 = p("原值（元）")
            val s = a("残值（元）")
            val y = p("年限").toInt()
            val k = p("第几年").toInt()
            // Straight-line depreciation spreads cost minus salvage evenly: (200,000 − 20,000)/5 =
            // 36,000 a year.
            val line = (c0 - s) / y
            var book = c0
            var dd = 0.0
            // Each pass takes 2/y of the current book value, so the loop leaves dd as year k's
            // charge. Year 1 is 80,000, leaving 120,000; year 2 is 48,000, leaving 72,000. The
            // loop does not use the salvage value s. A year below 1 truncates to 0 passes, and dd
            // stays 0.
            repeat(k) { dd = 2 * book / y; book -= dd }
            "直线法每年折旧 ${m(line)} 元　" +
                "第 $k 年双倍余额折旧 ${m(dd)} 元，" +
                "账面剩 ${m(book)} 元"
        },
        fin(
            "exchange", "汇率双向换算", "给一个汇率，两个方向一起出",
            FieldSpec.Text("金额", "1000"),
            FieldSpec.Text("汇率（1 外币 = 多少本币）", "7.1")
        ) {
            // The rate is local currency per unit of foreign currency, so multiplying converts
            // foreign to local and dividing converts the other way: 1,000 × 7.1 = 7,100 and 1,000
            // / 7.1 ≈ 140.85.
            val v = p("金额")
            val r = p("汇率（1 外币 = 多少本币）")
            "换成本币 ${m(v * r)}　" +
                "反向 ${m(v / r)} 单位外币　" +
                "每 100 元差 ${m(100 * (r - 1 / r))}"
        },
        fin(
            "stock-fee", "股票交易费用", "佣金双边 + 印花税卖出单边",
            FieldSpec.Text("成交金额（元）", "100000"),
            FieldSpec.Text("佣金费率（万分之）", "2.5"),
            FieldSpec.Text("印花税（千分之，仅卖出）", "0.5")
        ) {
            val a = p("成交金额（元）")
            val c = p("佣金费率（万分之）") / 10000
            val s = p("印花税（千分之，仅卖出）") / 1000
            // Commission is floored at 5 per trade and charged on both buy and sell, while stamp
            // duty is charged only once. 100,000 at 2.5 per ten thousand is 25 per side, plus 50
            // stamp duty, for 100 in total.
            val commission = (a * c).coerceAtLeast(5.0)  // 最低收 5 元
            val stamp = a * s
            val total = commission * 2 + stamp
            "佣金单边 ${m(commission)} 元" +
                "（不足 5 元按 5 元）　卖出印花税 ${m(a * s)} 元　" +
                "买卖各一次约 ${m(total)} 元"
        },
        fin(
            "fund-fee", "基金申赎费用", "申购费打折 + 持有期赎回费",
            FieldSpec.Text("投入金额（元）", "10000"),
            FieldSpec.Text("申购费率（%）", "0.15"),
            FieldSpec.Text("赎回费率（%）", "0.5"),
            FieldSpec.Text("持有收益（%）", "8")
        ) {
            val v = p("投入金额（元）")
            val b = p("申购费率（%）") / 100
            val s = p("赎回费率（%）") / 100
            val g = p("持有收益（%）") / 100
            // The purchase fee is taken out of the amount invested (v − v/(1+b)), about 14.98 on
            // 10,000 at 0.15%. The market value below grows the full v, and the redemption fee is
            // charged on that value: 10,800 × 0.5% = 54, which leaves a net gain of about 731.
            val buy = (1 - 1 / (1 + b)) * v  // 申购费
            val net = (1 + g) * v
            val sell = net * s               // 赎回费按市值
            "申购费约 ${m(buy)} 元　赎回费 ${
                m(sell)} 元　净收益约 ${
                m(net - v - buy - sell)} 元"
        },
        fin(
            "car-cost", "养车一年要花", "油费 + 保险 + 保养 + 停车",
            FieldSpec.Text("一年跑多少公里", "15000"),
            FieldSpec.Text("百公里油耗（升）", "8"),
            FieldSpec.Text("油价（元每升）", "7.8"),
            FieldSpec.Text("保险一年（元）", "4200"),
            FieldSpec.Text("保养一年（元）", "1500"),
            FieldSpec.Text("停车一年（元）", "6000")
        ) {
            // The defaults give fuel of 15,000/100 × 8 × 7.8 = 9,360. Despite its name, other
            // holds the full yearly total including fuel, 21,060, which is then spread per km and
            // per month.
            val km = p("一年跑多少公里")
            val fuel = km / 100 * p("百公里油耗（升）") *
                    p("油价（元每升）")
            val other = p("保险一年（元）") + fuel +
                    p("保养一年（元）") +
                    p("停车一年（元）")
            "油费 ${m(fuel)} 元　" +
                "全年合计 ${m(other)} 元　" +
                "每公里 ${m(other / km)} 元　" +
                "每月 ${m(other / 12)} 元"
        },
        // —— 充电费与家充对比：度数×电价 ——
        fin(
            "charge-cost", "充电费与家充对比", "度数 × 电价",
            FieldSpec.Text("电池容量（度）", "60"),
            FieldSpec.Text("家充电价（元每度）", "0.55"),
            FieldSpec.Text("外面快充价（元每度）", "1.4"),
            FieldSpec.Text("实际充到（%）", "90")
        ) {
            val cap = p("电池容量（度）")
            val home = p("家充电价（元每度）")
            val fast = p("外面快充价（元每度）")
            val rate = p("实际充到（%）") / 100
            // Energy actually put in is capacity times charge level: 60 × 90% = 54 kWh, costing
            // 29.7 at home against 75.6 at a fast charger.
            val e = cap * rate
            "一次家充 ${m(e * home)} 元　快充 ${
                m(e * fast)} 元　差 ${m(e * (fast - home))} 元"
        },
        // —— 阶梯电价/水价：按累进分档 ——
        fin(
            "utility-electric", "阶梯电费",
            "按三档电量累进",
            FieldSpec.Text("这个月用了多少度", "380"),
            FieldSpec.Text("第一档上限（度）", "180"),
            FieldSpec.Text("第二档上限（度）", "350"),
            FieldSpec.Text("三档单价（元，逗号分隔）", "0.52,0.57,0.82")
        ) {
            val u = p("这个月用了多少度")
            val s1 = p("第一档上限（度）")
            val s2 = p("第二档上限（度）")
            // Accepts an ASCII or full-width comma. Pieces that don't parse are dropped, and
            // values beyond the third are ignored.
            val prices = raw("三档单价（元，逗号分隔）").split(',', '，')
                .mapNotNull { it.trim().toDoubleOrNull() }
            if (prices.size < 3) error("单价写成三个数，用逗号隔开")
            // Each tier bills only the usage falling between its caps, and coerceAtLeast keeps a
            // tier at 0 when usage stays below it. This assumes s1 ≤ s2. 380 kWh gives 180×0.52 +
            // 170×0.57 + 30×0.82 = 215.1, about 0.566 per kWh.
            val cost = prices[0] * minOf(u, s1) +
                    prices[1] * (minOf(u, s2) - s1).coerceAtLeast(0.0) +
                    prices[2] * (u - s2).coerceAtLeast(0.0)
            "这个月电费约 ${m(cost)} 元　折合每度 ${
                m(cost / u)} 元"
        },
        fin(
            "utility-water", "阶梯水价",
            "同样按档累进",
            FieldSpec.Text("用了多少吨", "26"),
            FieldSpec.Text("第一档上限（吨）", "15"),
            FieldSpec.Text("第二档上限（吨）", "25"),
            FieldSpec.Text("三档单价（元，逗号分隔）", "4.9,5.9,8.9")
        ) {
            val u = p("用了多少吨")
            val s1 = p("第一档上限（吨）")
            val s2 = p("第二档上限（吨）")
            val prices = raw("三档单价（元，逗号分隔）").split(',', '，')
                .mapNotNull { it.trim().toDoubleOrNull() }
            if (prices.size < 3) error("单价写三个数，逗号隔开")
            // Same tier sum as electricity: 26 t gives 15×4.9 + 10×5.9 + 1×8.9 = 141.4, about 5.44
            // per ton.
            val cost = prices[0] * minOf(u, s1) +
                    prices[1] * (minOf(u, s2) - s1).coerceAtLeast(0.0) +
                    prices[2] * (u - s2).coerceAtLeast(0.0)
            "水费约 ${m(cost)} 元　每吨合 ${
                m(cost / u)} 元"
        },
        // —— 分期/首付贷的真实年化（二分反解月利率）——
        fin(
            "loan-actual-rate", "分期/首付贷的真实利率",
            "已知每期还款倒推年化（牛顿迭代）",
            FieldSpec.Text("借到手的钱（元）", "12000"),
            FieldSpec.Text("每期还（元）", "1100"),
            FieldSpec.Text("期数", "12")
        ) {
            val pr = p("借到手的钱（元）")
            val pay = p("每期还（元）")
            val k = p("期数").toInt()
            // 每期还款现值的和 = 本金。月利率 r 在 [0,1] 内二分求解。
            var lo = 0.0; var hi = 1.0
            // Present value falls as the rate rises, so a value above the principal means mid is
            // too low and lo moves up. 80 halvings of [0,1] leave an interval under 1e-24 wide. If
            // no rate in the range matches, for example when pay×k ≤ pr, the result ends up at an
            // edge of the range.
            repeat(80) {
                val mid = (lo + hi) / 2
                if (presentValueOf(pay, k, mid) > pr) lo = mid else hi = mid
            }
            // 12,000 repaid as 12 × 1,100 gives about 1.5% a month, about 19.6% a year compounded,
            // or 18% simple.
            val r = (lo + hi) / 2
            "每期利率约 ${m(r * 100)}%　年化约 ${
                m(((1 + r).pow(12) - 1) * 100)}%（单利口径 ${
                m(12 * r * 100)}%）"
        },
        fin(
            "savings-goal", "攒够目标要多久", "每月投 + 年化，反解期数",
            FieldSpec.Text("目标金额（元）", "200000"),
            FieldSpec.Text("每月能存（元）", "3000"),
            FieldSpec.Text("年化收益率（%）", "3")
        ) {
            val g = p("目标金额（元）")
            val a = p("每月能存（元）")
            val r = p("年化收益率（%）") / 100 / 12
            // Solves the annuity future-value formula for the number of months, which is not
            // rounded up. 200,000 at 3,000 a month and 0.25% gives about 61.7 months, roughly 5.1
            // years.
            val n = if (r == 0.0) g / a else
                ln(g * r / a + 1) / ln(1 + r)
            "要 ${m(n)} 个月（约 ${m(n / 12)} 年）　" +
                "期间一共投入 ${m(a * n)} 元"
        },
        fin(
            "loan-vs-lease", "买车：贷款还是全款",
            "把利息差和机会成本摆一起",
            FieldSpec.Text("车价（元）", "180000"),
            FieldSpec.Text("首付比例（%）", "30"),
            FieldSpec.Text("年利率（%）", "4.5"),
            FieldSpec.Text("年限", "3"),
            FieldSpec.Text("这笔钱如果理财年化（%）", "2.5")
        ) {
            val price = p("车价（元）")
            val d = p("首付比例（%）") / 100
            val r = p("年利率（%）") / 100 / 12
            val k = p("年限").toInt() * 12
            // The financed part is the price minus the down payment: 70% of 180,000 = 126,000.
            // Over 36 months at 0.375% the payment is about 3,748 and the interest about 8,920.
            val pr = (1 - d) * price
            val f = (1 + r).pow(k)
            val pay = pr * r * f / (f - 1)
            val interest = k * pay - pr
            // Simple-interest return on the financed amount for the loan term: 2.5% × 126,000 × 3
            // = 9,450. This is larger than the interest, so the second message is shown with a
            // difference of about 530.
            val invest = p("这笔钱如果理财年化（%）") / 100 * pr *
                p("年限")   // 贷款这部分钱若留着理财能赚的收益
            val better = if (interest > invest) "利息高于机会收益，全款更划算 "
                else "留现金更划算约 "
            "贷款部分 ${m(pr)} 元　月供 ${
                m(pay)} 元　总利息 ${m(interest)
                } 元　同期首付出去的钱按理财口径约赚 ${m(invest)
                } 元　$better${m(abs(interest - invest))} 元"
        },
    )
}

/** 读一栏的数：没填或不大于 0 就当场告诉人。 */
private fun Inputs.p(label: String): Double {
    // NaN is passed as the default, and the NaN check comes first, so an unfilled field gets its
    // own message before the sign check. Zero and negative values both fail the second check.
    val v = num(label, Double.NaN)
    check(!v.isNaN()) { "$label」那栏没填数字" }
    check(v > 0) { "$label」要填大于 0 的数" }
    return v
}

/**
 * Same as p but without the sign check, for values where zero or a negative makes sense, such as
 * deductions, reserves, salvage and basis points.
 */
private fun Inputs.a(label: String): Double {
    val v = num(label, Double.NaN)
    check(!v.isNaN()) { "$label」那栏没填数字" }
    return v
}

/** 金额格式化，特别大的数单走一种格式；算不出时提示检查输入。 */
private fun m(x: Double): String =
    if (x.isNaN() || x.isInfinite()) "算不出（检查输入的数）"
    else if (abs(x) >= 1e15) "".format(x)
    else "".format(x)

/**
 * Every tool built here goes into Category.CALC. The vararg fields are passed on to textTool
 * unchanged, and run reads those fields by their label text, so each FieldSpec.Text label must
 * match, character for character, the string passed to p, a or raw.
 */
private fun fin(
    id: String,
    title: String,
    summary: String,
    vararg fields: FieldSpec,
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
