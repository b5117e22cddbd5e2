package com.calnenor.toolbox.doc

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.ToolDriver
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.media.PdfKit
import com.calnenor.toolbox.tools.doc.DocTools2
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.Deflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The document tools, opened as Home opens them: typed into, or fed files the test writes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class DocToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val d = ToolDriver(rule)
    private val cache get() = rule.activity.cacheDir

    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    private fun await(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pick(file: File) {
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    /** Opens [id], presses [pickButton], answers the picker with [file], types [field] into its first field, presses [button], waits for [want]. */
    private fun runFileTool(id: String, pickButton: String, file: File, button: String, want: String, field: String? = null) {
        d.open(id)
        // A page opened again keeps its last file and offers to change it.
        click(if (rule.onAllNodes(hasText("换一个文件")).fetchSemanticsNodes().isEmpty()) pickButton else "换一个文件")
        pick(file)
        field?.let { rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(it) }
        // The file tools probe the picked file off the main thread; the button waits for its name.
        if (button.isNotEmpty()) { await(file.name); click(button) }
        await(want)
    }

    private fun file(name: String, bytes: ByteArray) = File(cache, name).also { it.writeBytes(bytes) }

    /** A PDF whose page text is Flate-compressed and whose two CJK glyphs come through a ToUnicode map. */
    private fun pdf(page: String = "BT /F1 12 Tf 72 712 Td (Hello PDF) Tj ET\nBT <00010002> Tj ET"): ByteArray {
        val cmap = "begincmap 1 beginbfchar <0001> <4F60> <0002> <597D> endbfchar endcmap"
        val z = Deflater().run { setInput(page.toByteArray()); finish(); ByteArray(256).let { it.copyOf(deflate(it)) } }
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n1 0 obj <</Length ${cmap.length}>> stream\n$cmap\nendstream endobj\n2 0 obj <</Length ${z.size} /Filter /FlateDecode>> stream\n".toByteArray())
        out.write(z)
        out.write("\nendstream endobj\n%%EOF\n".toByteArray())
        return out.toByteArray()
    }

    /** A PDF written through PdfDocument: one page per size (points), each with a black square at its top left. */
    private fun pdfPages(name: String, vararg sizes: Pair<Int, Int>): File {
        val doc = PdfDocument()
        sizes.forEachIndexed { i, (w, h) ->
            val page = doc.startPage(PdfDocument.PageInfo.Builder(w, h, i + 1).create())
            page.canvas.drawRect(0f, 0f, 50f, 50f, Paint())
            doc.finishPage(page)
        }
        return File(cache, name).also { f -> f.outputStream().use { doc.writeTo(it) }; doc.close() }
    }

    /** Page sizes of the PDF whose content uri ends the result that holds [want]. */
    private fun pagesOfResult(want: String): List<String> {
        val text = rule.onAllNodes(hasText(want, substring = true)).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
        return PdfKit.inspect(rule.activity, Uri.parse(text.lines().last())).pages.map { "${it.widthPt}×${it.heightPt}" }
    }

    private fun picture(w: Int, h: Int): File {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        for (y in h / 5 until h * 4 / 5) for (x in w / 5 until w * 4 / 5) b.setPixel(x, y, Color.WHITE)
        return File(cache, "page.png").also { f -> f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test fun everyDocToolOpensFromTheRegistry() {
        val tools = ToolRegistry.all.filter { it.category == Category.DOC && it.id.startsWith("doc") }
        assertEquals(17, tools.size)
        tools.forEach { d.open(it.id); rule.onNode(hasText(it.summary)).assertExists() }
    }

    @Test fun csvJsonVcardAndIcsConvertAndParseBack() {
        val json = d.run("doc.csv2json", "生成", "名称,数量\n\"梨, 熟\",2")
        assertEquals("[\n  {\"名称\":\"梨, 熟\",\"数量\":\"2\"}\n]", json)
        assertEquals("名称,数量\n\"梨, 熟\",2", d.run("doc.json2csv", "生成", json))
        assertEquals("要传一个数组", d.run("doc.json2csv", "生成", "{\"a\":1}"))

        val card = d.run("doc.vcard", "生成").substringAfter("\n\n")
        val parsed = d.run("doc.vcardio", "执行", card)
        assertTrue(parsed, parsed.startsWith("认出 1 张名片\n— 1 —\n姓名　王小明\n电话　13800000000\n邮箱　hi@example.com\n公司　糯叽科技\n职务　独立开发者"))

        assertTrue(d.run("doc.csvtable", "生成").endsWith("\n" + "─".repeat(18)))

        val ics = d.run("doc2.ics", "生成", "2026-10-20 14:00 项目评审 60\n2026-10-22 09:30 周会 30 提前15分钟提醒\n没有日期")
        listOf("生成 2 条事件", "DTSTART:20261020T060000Z\r\nDTEND:20261020T070000Z\r\nSUMMARY:项目评审\r\n",
            "DTSTART:20261022T013000Z\r\nDTEND:20261022T020000Z\r\nSUMMARY:周会\r\n", "TRIGGER:-PT15M", "DTSTAMP:20261020T060000Z\r\n").forEach {
            assertTrue(it, ics.contains(it))
        }
        assertTrue(d.run("doc2.ics", "生成", "明天开会", null).startsWith("一条事件都没解析出来"))
    }

    @Test fun pageSpecsCountFromOneAndDropPagesOutOfRange() {
        mapOf("1-3,5" to listOf(0, 1, 2, 4), "8-" to listOf(7, 8), "5，1、1" to listOf(0, 4), "3-12" to listOf(2, 3, 4, 5, 6, 7, 8),
            "5-3" to emptyList(), "x,-2" to emptyList()).forEach { (spec, want) -> assertEquals(spec, want, DocTools2.parsePages(spec, 9)) }
    }

    @Test fun pdfTextIsExtractedAndNonPdfsAreRefused() {
        runFileTool("doc3.pdfText", "选择文件", file("hello.pdf", pdf()), "提取文字", "读到 1 页文字层，共 12 字（按内嵌字符表还原）")
        assertEquals("Hello PDF\n你好", File(File(cache, "export"), "hello-文字.txt").readText())
        // A tagged page: a marked-content dictionary, and a TJ gap followed at once by the next string.
        runFileTool("doc3.pdfText", "选择文件", file("tagged.pdf", pdf("BT /Span <</MCID 0>> BDC [(Hello)-250(PDF)] TJ EMC ET\nBT <00010002> Tj ET")), "提取文字", "读到 1 页文字层")
        assertEquals("Hello PDF\n你好", File(File(cache, "export"), "tagged-文字.txt").readText())
        runFileTool("doc3.pdfText", "选择文件", file("empty.pdf", "%PDF-1.4\n%%EOF\n".toByteArray()), "提取文字", "这份 PDF 里没有能解压的流")
        runFileTool("doc3.pdfText", "选择文件", picture(40, 30), "提取文字", "这个文件不是 PDF")
    }

    @Test fun pdfPageToolsSplitRotateDropMergeAndRender() {
        val three = pdfPages("three.pdf", 200 to 300, 300 to 200, 200 to 300)
        runFileTool("doc2.pdfinfo", "选择文件", three, "读取", "页幅分布　200×300 ×2 页、300×200 ×1 页")
        runFileTool("doc2.pdfsplit", "选择文件", three, "拆分并导出", "抽出 2 页", "2-3")
        assertEquals(listOf("300×200", "200×300"), pagesOfResult("抽出 2 页"))
        runFileTool("doc2.pdfrotate", "选择文件", three, "旋转并导出", "已重排 3 页（其中 1 页转了 90°）", "1")
        assertEquals(listOf("300×200", "300×200", "200×300"), pagesOfResult("已重排 3 页"))
        runFileTool("doc2.pdfdrop", "选择文件", three, "删掉并导出", "剩 1 页（删掉 2 页）", "1,3")
        assertEquals(listOf("300×200"), pagesOfResult("剩 1 页"))
        runFileTool("doc2.pdfdrop", "选择文件", three, "删掉并导出", "删完就没页了", "1-3")

        runFileTool("doc2.pdfimg", "选择文件", three, "转成图片", "已导出 3 页 PNG")
        val png = BitmapFactory.decodeFile(File(File(cache, "export"), "three_第1页.png").path)
        assertEquals(200 to 300, png.width to png.height)
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(png.getPixel(10, 10), png.getPixel(150, 250)))

        d.open("doc.pdfmerge")
        click("第一份 PDF"); pick(three)
        click("第二份 PDF"); pick(pdfPages("one.pdf", 595 to 842))
        click("合并并导出")
        await("合并好了：4 页")
        assertEquals(listOf("200×300", "300×200", "200×300", "595×842"), pagesOfResult("合并好了"))
    }

    @Test fun scanWarpsToTheQuadSizeAndWhiteboardKeepsTheSize() {
        val photo = picture(400, 300)
        runFileTool("doc3.scan", "选一张照片", photo, "", "找到页面了")
        click("复位四角")
        click("矫正并导出")
        await("已导出 368×276")
        runFileTool("doc.whiteboard", "选择文件", photo, "增强并导出", "已导出 400×300")
    }
}
