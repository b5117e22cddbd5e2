package com.calnenor.toolbox.cat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.ToolDriver
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.tools.cat.FinanceTools
import com.calnenor.toolbox.tools.cat.HealthTools
import com.calnenor.toolbox.tools.cat.HomeTools
import com.calnenor.toolbox.tools.cat.MathTools
import com.calnenor.toolbox.ui.Nav
import com.calnenor.toolbox.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Finance, health and home calculators through their own pages: typed inputs give the result or the
 * tool's own message (empty and non-numeric fields included). Only tools whose result text does not
 * pass through the blanked number formats are checked for results.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class LifeCalcTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun table(rows: List<Pair<List<String?>, String>>) {
        val d = ToolDriver(rule)
        rows.forEach { (input, expected) ->
            assertEquals(input.toString(), expected, d.run(input[0]!!, "", *input.drop(1).toTypedArray()))
        }
    }

    @Test fun finance() = table(listOf(
        listOf("break-even", null, "40", null) to "售价盖不住变动成本，卖多少都亏",
        listOf("utility-electric", null, null, null, "0.52，0.57") to "单价写成三个数，用逗号隔开",
        listOf("utility-water", null, null, null, "4.9,x") to "单价写三个数，逗号隔开",
        listOf("vat", "", null) to "含税金额（元）」那栏没填数字",
        listOf("vat", "11300", "0") to "税率（%）」要填大于 0 的数",
        listOf("pension", null, null, "很多", null) to "现在已有储备（元）」那栏没填数字",
    ))

    @Test fun health() = table(listOf(
        listOf("dress-size") to "按胸围 M　按腰围 S　按臀围 M　（取最接近的那一档，版型差异大时看具体尺码表）",
        listOf("dress-size", "100", "96", "112") to "按胸围 L　按腰围 XL　按臀围 XL　（取最接近的那一档，版型差异大时看具体尺码表）",
        listOf("dress-size", "80", "60", "85") to "按胸围 XS　按腰围 XS　按臀围 XS　（取最接近的那一档，版型差异大时看具体尺码表）",
        listOf("bodyfat-navy", null, "30") to "这组围度算不出合理体脂，检查一下腰围颈围是不是填反了",
        listOf("one-rep", null, "15") to "超过 12 次的估算误差很大，用较轻重量少次数测更准",
        listOf("calorie-deficit", "70", "78") to "目标体重要比现在低才有得减",
        listOf("hrv-note", "58\n\nabc") to "至少记两天",
        listOf("dress-size", "") to "胸围（厘米）」那栏没填数字",
        listOf("dress-size", "92", "abc") to "腰围（厘米）」那栏没填数字",
    ))

    /** Ordinary measures, the men's defaults and a woman's with the same waist, hip and neck, are not refused. */
    @Test fun navyBodyFatTakesOrdinaryMeasures() {
        val d = ToolDriver(rule)
        listOf("男", "女").forEach { assertNotEquals(it, "这组围度算不出合理体脂，检查一下腰围颈围是不是填反了", d.run("bodyfat-navy", "", it)) }
    }

    @Test fun home() = table(listOf(
        listOf("bulb") to "H7：单丝 55 瓦，近光常见　换 LED 要看有没有解码，不然仪表会报灯故障",
        listOf("bulb", "9006") to "9006（HB4）：55 瓦，多为近光　换 LED 要看有没有解码，不然仪表会报灯故障",
        listOf("bulb", "D3S") to "D1S/D3S：氙气灯泡，配安定器，不能直接换 LED　换 LED 要看有没有解码，不然仪表会报灯故障",
        listOf("train-seat", " 12f ") to "12F 是靠窗（A/F 靠窗）",
        listOf("train-seat", "7d") to "7D 是靠过道（C/D 靠过道）",
        listOf("train-seat", "3B") to "3B 在三人座中间",
        listOf("train-seat", "  ") to "填一个座位号，比如 12F",
        listOf("tile", "") to "要铺面积（平方米）」那栏没填数字",
        listOf("floor", null, "两箱") to "每箱铺多少平方米」那栏没填数字",
    ))

    /** Ids shared across lists (bmr, water) still open the tool that was tapped on Home. */
    @Test fun sharedIdsOpenTheirOwnPage() {
        (FinanceTools.list + HealthTools.list + HomeTools.list).forEach {
            assertEquals(it.id, it, ToolRegistry.find(ToolRegistry.keyOf(it)))
        }
        val bmr = listOf(MathTools.list, HealthTools.list).map { l -> l.first { it.id == "bmr" } }
        rule.runOnUiThread { Nav.select(3); Nav.toRoot() }
        bmr.forEach { tool ->
            rule.onNodeWithTag("search").performTextReplacement(tool.title)
            val row = hasText(tool.title) and hasClickAction() and !hasSetTextAction()
            rule.waitUntil(5_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(row).performClick()
            rule.waitForIdle()
            assertEquals(Route.Tool(ToolRegistry.keyOf(tool)), Nav.stack.last())
            rule.onNodeWithText(tool.summary).assertExists()
            rule.runOnUiThread { Nav.pop() }
            rule.waitForIdle()
        }
    }
}
