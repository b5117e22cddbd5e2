package com.calnenor.toolbox.calc

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calnenor.toolbox.App
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.ToolDriver
import com.calnenor.toolbox.ui.Nav
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The calculators, opened from the registry as Home opens them, fed typed numbers and read back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CalcToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val d = ToolDriver(rule)

    /** Nav is process-wide: start on the tools tab (seeded first, so the saved start tab cannot switch later). */
    @Before fun home() = rule.runOnUiThread { Nav.seed(3); Nav.select(3); Nav.toRoot() }
    @After fun back() = rule.runOnUiThread { Nav.toRoot() }

    /** Each row: tool id, button, a text the result must hold, then the typed fields (null keeps the default). */
    private fun table(vararg rows: List<String?>) = rows.forEach { r ->
        val out = d.run(r[0]!!, r[1]!!, *r.drop(3).toTypedArray())
        assertTrue("${r[0]}: $out", r[2]!! in out)
    }

    @Test fun calcToolsComputeTheirResults() = table(
        listOf("calc.radix", "计算", "目标(10)　255", "ff", "16", "10"),
        listOf("calc.sci", "计算", "1028.000000", "2^10 + sqrt(16)"),
        listOf("calc.bmi", "计算", "BMI　22.0　正常", "172", "65"),
        listOf("calc.tdee", "计算", "基础代谢 BMR　1580 kcal"),
        listOf("calc.loan", "计算", "【等额本息】月供 4,270.16 元", "100", "3.1", "30"),
        listOf("calc.tip", "计算", "每人　106.15 元（4 人）", "386", "4", "10"),
        listOf("calc.datecalc", "计算", "相差　290 天", "2026-01-01", "2026-10-18"),
        listOf("calc.heartrate", "计算", "Z2 燃脂　138 – 150 bpm", "32", "62"),
        listOf("calc.temp", "计算", "中度发热", "38.5"),
    )

    @Test fun ordinaryInputGivesTheRightResult() {
        table(
            listOf("calc.bmi", "计算", "体脂率估算　10.3%", "180", "81", "78", ""),
            listOf("calc.storage", "计算", "约 931.32 GiB"),
            listOf("calc.lunch", "计算", "中位数 20.00", "15\n18\n22\n30"),
            listOf("calc.tax", "计算", "到手月薪（首月口径）　5,000.00 元", "6000", "1000", "1500"),
            listOf("calc.prob", "计算", "奶茶　0.5/3.5 = 14.3%", "奶茶,0.5\n咖啡\n果汁,2"),
            listOf("u.concrete", "换算", "袋（50 kg 干混）　40\n", "1"),
            listOf("u.luminous", "换算", "流明 lm（4π 立体角）　10053.0", "800"),
            listOf("u.concentration", "换算", "ppm（水）　18015\nppb（水）　18015000", "1"),
            listOf("u.cook-oil", "换算", "美制杯 cup　1", "236.5882365"),
            listOf("u.cook-flour", "换算", "美制汤匙 tbsp　1", "14.78676478125"),
            listOf("u.cook-rice", "换算", "碗（200 mL）　1", "200"),
            listOf("u.fuel", "换算", "公里每升 km/L　20\n", "5"),
            listOf("u.coffee", "换算", "毫升水（按 1:15）　300\n", "20"),
            listOf("u.uv", "换算", "瓦每平方米 W/m²　0.025", "1"),
        )
        d.open("u.fuel")
        rule.onAllNodes(hasText("升每百公里 L/100km") and hasClickAction())[0].performClick()
        rule.onNode(hasText("公里每升 km/L") and hasClickAction()).performClick()
        rule.onNode(hasText("换算") and hasClickAction()).performClick()
        rule.onNode(hasText("（美制）mpg　2.352145802\n英里每加仑（英制）mpg imp　2.824807469", substring = true)).assertExists()
        d.open("calc.bmi")
        rule.onNode(hasText("男") and hasClickAction()).performClick()
        rule.onNode(hasText("女") and hasClickAction()).performClick()
        listOf("165", "55", "70", "32", "92").forEachIndexed { i, v -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }
        rule.onNode(hasText("计算") and hasClickAction()).performClick()
        rule.onNode(hasText("体脂率估算　23.3%", substring = true)).assertExists()
    }

    @Test fun stepLogKeepsTheDayItSaved() {
        d.open("calc.steplog")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("8000")
        rule.onNode(hasText("记下今天") and hasClickAction()).performClick()
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); "=8000" in runBlocking { App.prefs.readString("steps.log") } }
        rule.activityRule.scenario.recreate()
        d.open("calc.steplog")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("8000 步")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun temperatureLogKeepsAReadingAcrossARestart() {
        d.open("calc.templog")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("37.5")
        rule.onNode(hasText("记一笔") and hasClickAction()).performClick()
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); "=37.5" in runBlocking { App.prefs.readString("temp.log") } }
        rule.activityRule.scenario.recreate()
        d.open("calc.templog")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("37.5 ℃")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun agePageShowsAgeToTheSecondAndNextBirthday() {
        d.open("calc.age")
        listOf("出生日期", "周岁", "按秒计", "距下次生日").forEach { rule.onNode(hasText(it)).assertExists() }
    }

    @Test fun unitToolsConvert() {
        table(
            listOf("u.length", "换算", "英里 mi　0.6213711922", "1"),
            listOf("u.mass", "换算", "斤　3000", "1.5"),
        )
        d.open("u.temp")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("100")
        rule.onAllNodes(hasText("摄氏度 ℃") and hasClickAction())[1].performClick()
        rule.onNode(hasText("华氏度 ℉") and hasClickAction()).performClick()
        rule.onNode(hasText("换算") and hasClickAction()).performClick()
        rule.onNode(hasText("100 摄氏度 ℃ = 212 华氏度 ℉")).assertExists()
    }

    /** MathTools' button label is one of the first commit's emptied strings, so it is pressed by its empty text. */
    @Test fun mathToolsComputeTheirResults() = table(
        listOf("prime", "", "分解：2 × 2 × 2 × 3 × 3 × 5（共 6 个质因子）", "360"),
        listOf("prime", "", "这是质数", "97"),
        listOf("gcd-lcm", "", "最大公约数 12　最小公倍数 720", "48", "180"),
        listOf("base", "", "按 16 进制是 7EA　二进制 11111101010", "2026", "16"),
        listOf("roman", "", "罗马写法 MCMXCIV", "1994"),
        listOf("roman", "", "对应的数 14", "XIV"),
    )

    @Test fun badOrEmptyInputGivesTheToolsMessage() = table(
        listOf("prime", "", "填一个 2 以上的整数", "1"),
        listOf("base", "", "进制在 2 到 36 之间", "10", "40"),
        listOf("roman", "", "这不是罗马数字", "ABC"),
        listOf("triangle", "", "这三条边凑不成三角形", "1", "2", "3"),

        listOf("calc.sci", "计算", "除以零", "1/0"),
        listOf("calc.sci", "计算", "认不出「foo」", "2+foo(3)"),
        listOf("calc.bmi", "计算", "身高体重填得正常一点", ""),
        listOf("calc.bitwise", "计算", "A 要填整数", "abc"),
        listOf("u.mass", "换算", "数值那栏没填数字", "abc"),
    )

    @Test fun calculatorOpensFromHomeAndComputes() {
        rule.onNodeWithTag("search").performTextInput("小费分摊")
        val row = hasText("小费分摊") and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(5_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(row).performClick()
        rule.waitForIdle()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("100")
        rule.onNode(hasText("计算") and hasClickAction()).performClick()
        rule.onNode(hasText("每人　27.50 元（4 人）", substring = true)).assertExists()
    }

    @Test fun ageAndSleepUpdateLive() {
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -10) }
        d.open("calc.age")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(born.time))
        rule.onNode(hasText("10 岁 0 个月 0 天")).assertExists()
        val before = d.texts()
        // The clock row shows the wall time, which Robolectric leaves real; the ticker runs on the compose clock.
        Thread.sleep(1_100)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        assertNotEquals(before, d.texts())
        d.open("calc.sleep")
        rule.onNode(hasText("22:16")).assertExists()
        rule.onNode(hasText("6 个周期 · 睡 9 小时 0 分", substring = true)).assertExists()
    }
}
