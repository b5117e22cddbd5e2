package com.calnenor.toolbox.calc

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.tools.calc.CalcTools
import com.calnenor.toolbox.tools.cat.MathTools
import com.calnenor.toolbox.tools.cat.UnitTools
import com.calnenor.toolbox.ui.Nav
import com.calnenor.toolbox.ui.Route
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The calculators, opened from the registry, fed typed numbers and read back from the screen. */
@RunWith(RobolectricTestRunner::class)
class CalcToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Nav is a process-wide singleton: each test starts on the tools tab's root. */
    @Before fun home() = rule.runOnUiThread { Nav.select(3); Nav.toRoot() }

    private fun screen(): String = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().joinToString("\n") { it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString() }

    private fun open(tool: ToolDescriptor) {
        rule.runOnUiThread { Nav.push(Route.Tool(ToolRegistry.keyOf(tool))) }
        rule.waitForIdle()
    }

    /**
     * Opens tool [id] of [list], types [inputs] into its text fields in order (null keeps the default),
     * switches choices shown as `from` to `to` (the last such field), presses [button], expects [expect].
     */
    private fun check(list: List<ToolDescriptor>, id: String, inputs: List<String?>, expect: String,
                      button: String = "计算", pick: Pair<String, String>? = null) {
        open(list.first { it.id == id })
        inputs.forEachIndexed { i, v ->
            if (v != null) rule.onAllNodes(hasSetTextAction())[i].run { performTextClearance(); performTextInput(v) }
        }
        pick?.let { (from, to) ->
            rule.onAllNodes(hasText(from) and !hasSetTextAction()).run { get(fetchSemanticsNodes().size - 1) }.performClick()
            rule.onNode(hasText(to) and hasClickAction()).performClick()
        }
        rule.onNode(hasText(button) and hasClickAction()).performClick()
        rule.waitForIdle()
        val seen = screen()
        assertTrue("$id: expected \"$expect\" in\n$seen", expect in seen)
        rule.runOnUiThread { Nav.pop() }
    }

    @Test fun calcToolsComputeTheirResults() {
        val l = CalcTools.list
        check(l, "calc.radix", listOf("ff", "16", "10"), "目标(10)　255")
        check(l, "calc.sci", listOf("2^10 + sqrt(16)"), "1028.000000")
        check(l, "calc.bmi", listOf("172", "65"), "BMI　22.0　正常")
        check(l, "calc.loan", listOf("100", "3.1", "30"), "【等额本息】月供 4,270.16 元")
        check(l, "calc.tip", listOf("386", "4", "10"), "每人　106.15 元（4 人）")
        check(l, "calc.datecalc", listOf("2026-01-01", "2026-10-18"), "相差　290 天")
        check(l, "calc.heartrate", listOf("32", "62"), "Z2 燃脂　138 – 150 bpm")
        check(l, "calc.temp", listOf("38.5"), "中度发热")
    }

    @Test fun mathToolsComputeTheirResults() {
        val l = MathTools.list
        check(l, "rect", listOf("8", "5"), "面积 40　周长 26　对角线 9.4339811321")
        check(l, "stats", listOf("12, 15, 18, 15, 22, 30"), "中位数 16.5　众数 15")
        check(l, "prime", listOf("360"), "分解：2 × 2 × 2 × 3 × 3 × 5（共 6 个质因子）")
        check(l, "gcd-lcm", listOf("48", "180"), "最大公约数 12　最小公倍数 720")
        check(l, "roman", listOf("XIV"), "对应的数 14")
        check(l, "quadratic", listOf("1", "-5", "6"), "两个实根 x₁=3　x₂=2")
        check(l, "weekday", listOf("2026-10-22"), "是 星期四　这一年过了 295 / 365 天")
        check(l, "clock-add", listOf("9:40", "125"), "结果 11:45")
    }

    @Test fun unitToolsConvert() {
        val l = UnitTools.list
        check(l, "u.length", listOf("1.5"), "1.5 千米 km = 1500 米 m", "换算", "千米 km" to "米 m")
        check(l, "u.length", listOf("1"), "英里 mi　0.6213711922", "换算")
        check(l, "u.temp", listOf("100"), "100 摄氏度 ℃ = 212 华氏度 ℉", "换算", "摄氏度 ℃" to "华氏度 ℉")
    }

    @Test fun badOrEmptyInputGivesTheToolsMessage() {
        check(CalcTools.list, "calc.sci", listOf("1/0"), "除以零")
        check(CalcTools.list, "calc.sci", listOf("2+foo(3)"), "认不出「foo」")
        check(CalcTools.list, "calc.bmi", listOf(""), "身高体重填得正常一点")
        check(CalcTools.list, "calc.bitwise", listOf("abc"), "A 要填整数")
        check(MathTools.list, "rect", listOf(""), "「长 a」那栏没填数字")
        check(MathTools.list, "rect", listOf("-3"), "「长 a」要填一个大于 0 的数")
        check(MathTools.list, "triangle", listOf("1", "2", "10"), "这三条边凑不成三角形")
        check(UnitTools.list, "u.mass", listOf("abc"), "数值那栏没填数字", "换算")
    }

    @Test fun calculatorOpensFromHomeAndComputes() {
        rule.onNodeWithTag("search").performTextInput("长方形面积与周长")
        val row = hasText("长方形面积与周长") and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(5_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(row).performClick()
        rule.waitForIdle()
        rule.onAllNodes(hasSetTextAction())[0].run { performTextClearance(); performTextInput("7") }
        rule.onNode(hasText("计算") and hasClickAction()).performClick()
        rule.waitForIdle()
        assertTrue(screen(), "面积 35　周长 24" in screen())
    }

    @Test fun ageAndSleepUpdateLive() {
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -10) }
        open(CalcTools.list.first { it.id == "calc.age" })
        rule.onAllNodes(hasSetTextAction())[0].run {
            performTextClearance(); performTextInput(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(born.time))
        }
        rule.waitForIdle()
        assertTrue(screen(), "10 岁 0 个月 0 天" in screen())
        val before = screen()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.mainClock.advanceTimeBy(100)
        rule.waitForIdle()
        assertNotEquals(before, screen())
        rule.runOnUiThread { Nav.pop() }
        open(CalcTools.list.first { it.id == "calc.sleep" })
        assertTrue(screen(), "22:16" in screen() && "6 个周期 · 睡 9 小时 0 分" in screen())
    }
}
