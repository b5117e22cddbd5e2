/*
 * Robolectric UI tests for the text tools, run against MainActivity on a tall 411 by 2000 dp
 * screen. Most tests pass rows to table, which hands each row to the shared ToolDriver and checks
 * the output it returns. The remaining tests drive the Compose tree directly: opening a tool
 * through Home search, switching the conversion direction, and reading clipboard history.
 */
package com.calnenor.toolbox.text

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.ToolDriver
import com.calnenor.toolbox.ui.Nav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The text tools, each opened as Home opens it, typed into and run with its own button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class TextToolsTest {
    /**
     * The activity rule and the driver built from it act on the same Compose tree.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val d = ToolDriver(rule)

    /** Each row: tool id, button, the expected result (or its start when it ends in "…"), then the typed fields. */
    private fun table(vararg rows: List<String?>) = rows.forEach { r ->
        val out = d.run(r[0]!!, r[1]!!, *r.drop(3).toTypedArray())
        val want = r[2]!!
        // A trailing "…" turns the check into a prefix match. For example, "Unexpected JSON
        // token…" accepts any output that starts with "Unexpected JSON token". A failure message
        // shows the tool id and the actual output.
        if (want.endsWith("…")) assertTrue("${r[0]}: $out", out.startsWith(want.dropLast(1)))
        else assertEquals(r[0], want, out)
    }

    @Test fun homeOpensAToolThatComputesWhatWasTyped() {
        rule.runOnUiThread { Nav.select(3); Nav.toRoot() }
        rule.onNodeWithTag("search").performTextReplacement("金额转中文大写")
        // The search field also holds this text and accepts input, so excluding set-text nodes
        // leaves only the clickable result row.
        val row = hasText("金额转中文大写") and hasClickAction() and !hasSetTextAction()
        // The row may appear only after search recomposes, so this polls for up to five seconds.
        rule.waitUntil(5_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(row).performClick()
        rule.waitForIdle()
        // 100010000.05 is one 亿, one 万 and five 分, with 零 marking each skipped place, which gives
        // 壹亿零壹万元零伍分.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("100010000.05")
        rule.onNode(hasText("执行") and hasClickAction()).performClick()
        rule.waitForIdle()
        rule.onNode(hasText("壹亿零壹万元零伍分")).assertExists()
    }

    /**
     * Minifying keeps the escaped quote inside the string while dropping whitespace, and a value
     * missing after a colon is reported as an error.
     */
    @Test fun textToolsFormatAndReportBadInput() = table(
        listOf("text.jsonmin", "", """{"a":[1,2],"b":"x\"y"}""", "{ \"a\": [1, 2],\n \"b\": \"x\\\"y\" }"),
        listOf("text.jsonmin", "", "Unexpected JSON token…", "{\"a\": }"),
    )

    /**
     * Rows ending in "…" check only the converted text, or the converted text plus a blank line,
     * before the report that follows.
     */
    @Test fun textTools2ConvertAndReportBadInput() = table(
        listOf("text2.case", "转换", "HELLO WORLD", "hello world"),
        listOf("text2.case", "转换", "先放一段文本", " "),
        listOf("text2.width", "转换", "Pebble 2026", "Ｐｅｂｂｌｅ　２０２６"),
        listOf("text2.traditional", "转换", "头发开发\n\n替换 4 处…", "頭髮開發"),
        listOf("text2.traditional", "转换", "电话几个之后 帐户\n\n…", "電話幾個之後 帳戶"),
        listOf("text2.regex", "执行", "订单 2026/10/18", "订单 2026-10-18"),
        listOf("text2.regex", "执行", "正则写错了：…", "x", "(a"),
        listOf("text2.pinyin", "注音", "luan3 shi2 gong1 ju4 xiang1 ba3 X?", "卵石工具箱把X"),
    )

    @Test fun traditionalTurnsSimplifiedBack() {
        d.open("text2.traditional")
        // Clicking 繁转简 and then 简转繁 flips the direction back, so the simplified input must convert
        // to traditional.
        rule.onNode(hasText("繁转简") and hasClickAction()).performClick()
        rule.onNode(hasText("简转繁") and hasClickAction()).performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("电话")
        rule.onNode(hasText("转换") and hasClickAction() and !hasSetTextAction()).performClick()
        // The match uses a substring because more text follows the converted result and the blank
        // line.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("電話\n\n", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun textCatToolsTransformAndReportBadInput() = table(
        listOf("text.title-case", "执行", "Don't Stop Me", "don't stop me"),
        listOf("text.camel-case", "执行", "userLoginCount", "User login-count"),
        listOf("text.const-case", "执行", "USER_LOGIN_COUNT", "userLoginCount"),
        listOf("text.unique-lines", "执行", "b\na", "b\n\na\r\nb"),
        listOf("text.wrap-by-count", "执行", "abcd\nefgh\nij", "abcdefghij", "4"),
        listOf("text.text-similarity", "执行", "57.13", "kitten\nsitting"),
        listOf("text.base32-encode", "执行", "MZXW6YQ=", "foob"),
        listOf("text.to-morse", "执行", "... --- ... / .----", "sos 1"),
        listOf("text.money-upper", "执行", "壹仟零壹元整", "1001"),
        listOf("text.money-upper", "执行", "填一个数字金额", "12元"),
        listOf("text.base64-decode", "执行", "这不是合法的 Base64", "不是*base64"),
        listOf("text.to-json-array", "执行", "[\"C:\\\\temp\\\\\"]", "C:\\temp\\"),
        listOf("text.quote-lines", "执行", "\"C:\\\\temp\\\\\"", "C:\\temp\\"),
        listOf("text.vigenere", "执行", "中é q", "中é a"),
    )

    @Test fun clipboardHistoryShowsWhatWasCopied() {
        val cm = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("t", "复制过的一段话"))
        d.open("text.clipboard")
        // The loop polls up to five times, each time advancing the Compose clock by a second, and
        // returns as soon as the copied text shows. The real sleep lets clipboard work that runs
        // off the Compose clock catch up.
        repeat(5) {
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()
            if ("复制过的一段话" in d.texts()) return
            Thread.sleep(200)
        }
        // Reached only when polling never saw the text; the message lists every visible text.
        assertTrue(d.texts().toString(), "复制过的一段话" in d.texts())
    }
}
