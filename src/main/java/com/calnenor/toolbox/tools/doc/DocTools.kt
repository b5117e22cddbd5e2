/*
 * Builds the document tools as text-in, text-out descriptors: CSV to JSON, JSON to CSV, an aligned
 * CSV preview, vCard and ICS text, and a page-count estimate for text. Each entry in `list` is
 * made through `t`, which fixes the category and id prefix. Each entry's lambda reads its named
 * inputs from `Inputs` and returns the result string, or throws through require/check/error. The
 * CSV tools share `parseCsv`. Small helpers do JSON string escaping, CSV cell quoting and display
 * width.
 */
package com.calnenor.toolbox.tools.doc

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.textTool
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 文档类工具：CSV↔JSON、CSV 对齐预览、vCard 名片、ICS 日历事件与文本分页估算。
 */
object DocTools {
    /**
     * Lenient parser that ignores unknown keys, used only by the JSON-to-CSV tool.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    val list: List<ToolDescriptor> = listOf(
        t("csv2json", "CSV 转 JSON", "带表头的 CSV 转对象数组，支持引号与逗号转义",
            listOf("csv", "json", "表格"),
            FieldSpec.Area("CSV", "名称,数量,单价\n苹果,3,5.5\n\"梨, 熟\",2,4"),
            FieldSpec.Choice("输出", listOf("对象数组", "二维数组"))
        ) { i ->
            val rows = parseCsv(i.raw("CSV"))
            require(rows.isNotEmpty()) { "没有内容" }
            // Choice index 1 gives an array of arrays that keeps every row, header included. Any
            // other choice treats the first row as keys.
            if (i.indexOf("输出", listOf("对象数组", "二维数组")) == 1)
                "[" + rows.joinToString(",\n") { r -> "[" + r.joinToString(",") { c -> enc(c) } + "]" } + "]"
            else {
                // Short rows are padded with "" through getOrElse, and cells beyond the header's
                // length are dropped.
                val head = rows.first()
                rows.drop(1).joinToString(",\n", "[\n", "\n]") { r ->
                    "  {" + head.mapIndexed { k, h -> "${enc(h)}:${enc(r.getOrElse(k) { "" })}" }.joinToString(",") + "}"
                }
            }
        },
        t("json2csv", "JSON 转 CSV", "对象数组摊平成表格文本，字段取并集",
            listOf("json", "csv", "导出"),
            FieldSpec.Area("JSON 数组", "[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"c\":\"y\"}]")
        ) { i ->
            val arr = json.parseToJsonElement(i.raw("JSON 数组")) as? JsonArray
            // A valid JSON value that is not an array, such as an object, fails here with the
            // message.
            checkNotNull(arr) { "要传一个数组" }
            // Elements that are not objects are skipped silently, so an error comes only when none
            // are objects.
            val objs = arr.mapNotNull { it as? JsonObject }
            require(objs.isNotEmpty()) { "数组里要是对象" }
            // LinkedHashSet keeps first-seen key order. For the sample, [{a,b},{a,c}] gives the
            // columns a,b,c.
            val cols = objs.flatMap { it.keys }.toCollection(LinkedHashSet())
            buildString {
                appendLine(cols.joinToString(",") { csvCell(it) })
                // Missing keys and nested objects or arrays become empty cells. trim then removes
                // the final newline.
                for (o in objs) appendLine(cols.joinToString(",") { c -> csvCell((o[c] as? JsonPrimitive)?.content ?: "") })
            }.trim()
        },
        t("csvtable", "CSV 对齐预览", "把 CSV 排成等宽表格，肉眼检查列错位",
            listOf("csv", "格", "对齐"),
            FieldSpec.Area("CSV", "名称,数量,单价\n苹果,3,5.5\n梨,2,4")
        ) { i ->
            val rows = parseCsv(i.raw("CSV"))
            require(rows.isNotEmpty()) { "没有内容" }
            // The column count is the widest row, so ragged rows are padded with blanks below.
            val cols = rows.maxOf { it.size }
            // Width is measured in display units. For the sample's first column, "名称" and "苹果" are
            // 4 each and "梨" is 2, so the width is 4.
            val w = (0 until cols).map { c -> rows.maxOf { displayWidth(it.getOrElse(c) { "" }) } }
            val body = rows.joinToString("\n") { r ->
                (0 until cols).joinToString(" │ ") { c ->
                    val s = r.getOrElse(c) { "" }
                    // Each cell is padded to its column width. The pad count is never negative.
                    s + " ".repeat((w[c] - displayWidth(s)).coerceAtLeast(0))
                }
            }
            val rule = w.joinToString("─┼─") { "─".repeat(it) }
            // The bottom rule is as wide as the table (a run per column joined by "─┼─"), capped at
            // 60 chars. For widths 4,4,4 that gives 12+6 = 18.
            body + "\n" + "─".repeat(minOf(60, rule.length))
        },
        t("vcard", "vCard 名片生成", "填几项生成 .vcf 文本，导入通讯录即可",
            listOf("vcf", "mingpian", "名片", "通讯录"),
            FieldSpec.Text("姓名", "王小明"),
            FieldSpec.Text("公司 / 职位", "糯叽科技 / 独立开发者"),
            FieldSpec.Text("电话", "13800000000"),
            FieldSpec.Text("邮箱", "hi@example.com"),
            FieldSpec.Text("地址", "上海市"),
            FieldSpec.Text("网址", "https://example.com"),
        ) { i ->
            val v = StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            // N 字段为「姓;名」，姓取首字
            v.append("N:${i.text("姓名").take(1)};${i.text("姓名").drop(1)};;;\r\n")
            // FN keeps the whole name, while N above splits it by character.
            v.append("FN:${i.text("姓名")}\r\n")
            val org = i.text("公司 / 职位")
            // ORG is everything before the first '/', untrimmed. With no '/', ORG is the whole
            // field and no TITLE is written.
            if (org.isNotBlank()) v.append("ORG:${org.substringBefore('/')}\r\n")
            if (org.contains('/')) v.append("TITLE:${org.substringAfter('/').trim()}\r\n")
            if (i.text("电话").isNotBlank()) v.append("TEL;TYPE=CELL:${i.text("电话")}\r\n")
            if (i.text("邮箱").isNotBlank()) v.append("EMAIL;TYPE=INTERNET:${i.text("邮箱")}\r\n")
            // Commas in the address become ';', so the parts fall into the ADR components that
            // follow the two empty leading ones.
            if (i.text("地址").isNotBlank()) v.append("ADR;TYPE=HOME:;;${i.text("地址").replace(",", ";")}\r\n")
            if (i.text("网址").isNotBlank()) v.append("URL:${i.text("网址")}\r\n")
            v.append("END:VCARD\r\n")
            "复制下面这段存成 .vcf 即可导入：\n\n" + v
        },
        t("ics", "ICS 日历事件", "生成 .ics 事件文本，微信日程、系统日历都能导入",
            listOf("ics", "rili", "日历", "日程"),
            FieldSpec.Text("标题", "项目评审"),
            FieldSpec.Text("开始（YYYY-MM-DD HH:MM）", "2026-10-20 14:00"),
            FieldSpec.Text("时长（分钟）", "60"),
            FieldSpec.Text("地点", "会议室 B"),
            FieldSpec.Text("提醒（分钟，提前）", "15"),
        ) { i ->
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            // The start is read in the JVM default time zone. A parse exception or a null result
            // becomes the error message.
            val start = runCatching { f.parse(i.text("开始（YYYY-MM-DD HH:MM）")) }.getOrNull()
                ?: error("开始时间填成 2026-10-20 14:00")
            // Minutes become milliseconds, so 60 minutes gives 3,600,000 ms added to the start.
            val end = Date(start.time + i.num("时长（分钟）", 60.0).toLong() * 60_000)
            fun stamp(d: Date): String {
                // Formats in UTC with a literal Z. For example, 14:00 in UTC+8 is written as
                // 060000Z.
                val z = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                return z.format(d)
            }
            buildString {
                appendLine("BEGIN:VCALENDAR").appendLine("VERSION:2.0").appendLine("PRODID:-//糯叽工具箱//CN")
                appendLine("BEGIN:VEVENT")
                // The UID comes from the start time only, so two events with the same start share
                // a UID.
                appendLine("UID:calnenor-${start.time}@toolbox")
                // DTSTAMP is the time the text was generated, not the event time.
                appendLine("DTSTAMP:${stamp(Date())}")
                appendLine("DTSTART:${stamp(start)}")
                appendLine("DTEND:${stamp(end)}")
                appendLine("SUMMARY:${i.text("标题")}")
                if (i.text("地点").isNotBlank()) appendLine("LOCATION:${i.text("地点")}")
                val min = i.int("提醒（分钟，提前）", 15)
                // An alarm is added only for a positive lead time. TRIGGER:-PT15M fires 15 minutes
                // before DTSTART.
                if (min > 0) appendLine("BEGIN:VALARM").appendLine("ACTION:DISPLAY").appendLine("DESCRIPTION:${i.text("标题")}").appendLine("TRIGGER:-PT${min}M").appendLine("END:VALARM")
                appendLine("END:VEVENT").append("END:VCALENDAR")
            }.let { "存成 .ics 后点开即可导入（时间是按 UTC 存的，导入方会换回本地时区）：\n\n" + it }
        },
        t("textpdf", "文本转 PDF", "把一段文字排成 A4 分页 PDF 的下载说明与内容",
            listOf("pdf", "wenben", "转pdf"),
            FieldSpec.Area("正文", "糯叽工具箱\n把常用工具收在一个安静的地方。"),
            FieldSpec.Text("字号", "12"),
        ) { i ->
            val text = i.raw("正文")
            require(text.isNotBlank()) { "写点内容" }
            // The font size is clamped to 8–24 before the estimate.
            val size = i.int("字号", 12).coerceIn(8, 24)
            val lines = text.replace("\r\n", "\n").split("\n")
            // 按字号粗估每页行数，至少 10 行
            val perPage = ((257 / (size * 0.5)) - 2).toInt().coerceAtLeast(10)
            // The last chunk may be partial. For example, 85 lines at 40 per page gives 3 pages.
            val pages = lines.chunked(perPage)
            "共 ${lines.size} 行，按 $size 号字约 ${pages.size} 页。\n" +
                "PDF 生成走「图片转 PDF」那条同一条渲染通路（PdfDocument）；这里先把分页与行数算清楚，" +
                "避免生成一份几十页的空白纸。"
        },
    )

    /**
     * Prefixes ids with "doc." and sets the category, so a tool id such as "ics" becomes
     * "doc.ics".
     */
    private fun t(
        id: String, title: String, summary: String, keywords: List<String> = emptyList(),
        vararg fields: FieldSpec, button: String = "生成", run: (Inputs) -> String,
    ) = textTool(Category.DOC, "doc.$id", title, summary, keywords, *fields, button = button, run = run)

    /** 最小 CSV 解析：支持双引号包裹、"" 转义、引号内逗号与换行；全空白的行跳过 */
    internal fun parseCsv(text: String): List<List<String>> {
        if (text.isBlank()) return emptyList()
        val rows = ArrayList<List<String>>()
        // row collects the current record's cells, cur the current cell, and inQ tracks whether a
        // quoted section is open.
        var row = ArrayList<String>(); val cur = StringBuilder(); var inQ = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // A doubled quote inside quotes emits one quote, and the extra i++ skips its
                // partner.
                inQ && c == '"' && text.getOrNull(i + 1) == '"' -> { cur.append('"'); i++ }
                inQ && c == '"' -> inQ = false
                inQ -> cur.append(c)
                // A quote outside quotes opens quoting even in the middle of a cell. It is not
                // kept in the text.
                c == '"' -> inQ = true
                c == ',' -> { row.add(cur.toString()); cur.setLength(0) }
                // A newline closes the record. Records whose cells are all blank are dropped.
                c == '\n' -> { row.add(cur.toString()); cur.setLength(0); if (row.any { it.isNotBlank() }) rows.add(row); row = ArrayList() }
                // A bare CR outside quotes is ignored, so CRLF input splits rows the same way as
                // LF.
                c == '\r' -> {}
                else -> cur.append(c)
            }
            i++
        }
        // Flushes the last record when the text does not end with a newline.
        if (cur.isNotEmpty() || row.isNotEmpty()) { row.add(cur.toString()); if (row.any { it.isNotBlank() }) rows.add(row) }
        return rows
    }

    /**
     * Backslashes are escaped first so that the escapes added for quotes and newlines are not
     * doubled.
     */
    private fun enc(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
    /**
     * Quotes a cell only when it holds a comma, quote or newline, and doubles inner quotes: a"b
     * becomes "a""b".
     */
    private fun csvCell(s: String) = if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
    /**
     * Characters above U+2E80 count as 2, so "苹果" has width 4 and "5.5" has width 3.
     */
    private fun displayWidth(s: String) = s.sumOf { if (it.code > 0x2E80) 2 else 1 }
}
