/*
 * Builds the list of document tools: five PDF tools, a PDF merge screen, vCard and ICS text
 * converters, and a whiteboard photo enhancer. Each PDF tool goes through pdfTool, which reads the
 * document's page list once and hands it to the tool's work block. Splitting, rotating and
 * dropping pages choose page indices, rebuild them into a temp PDF with PdfKit.rebuild, and export
 * that file. Page specs typed by the user become zero-based indices through parsePages. The ICS
 * tool reads a local date, time and duration from each text line, and utc converts them into UTC
 * stamps.
 */
package com.calnenor.toolbox.tools.doc

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.media.PdfKit
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.FileJob
import com.calnenor.toolbox.ui.fileTool
import com.calnenor.toolbox.ui.liveTool
import com.calnenor.toolbox.ui.textTool

/** 文档工具第二批：PDF 信息/拆分/旋转/删页/转图片、PDF 合并、vCard、ICS、白板增强。 */
object DocTools2 {

    // ====== PDF（拆分、旋转、删页都用 PdfKit.rebuild 重写） ======

    /** 所有 PDF 工具的外壳：先用 PdfKit.inspect 读出文档信息，再把 job 交给各自的 work。 */
    private fun pdfTool(
        id: String, title: String, summary: String, keywords: List<String>,
        button: String, fields: List<FieldSpec>,
        work: suspend (FileJob, PdfKit.DocInfo) -> String,
    ): ToolDescriptor =
        fileTool(
            Category.DOC, "doc2.$id", title, summary,
            mimes = arrayOf("application/pdf", "*/*"),
            keywords = keywords,
            tier = Tier.SYSTEM,
            button = button,
            fields = fields,
        ) {
            // The document is inspected before work runs, so every PDF tool receives the page
            // count and per-page sizes without opening the file again.
            val doc = PdfKit.inspect(context, uri)
            work(this, doc)
        }

    /** 页码串："1-3,5,8-"（末端开区间=到最后一页），页码全按 1 起数，返回从 0 起的页序号。 */
    internal fun parsePages(spec: String, total: Int): List<Int> {
        // A set drops duplicates, so "1-3,2" yields indices 0, 1 and 2 once each. Out-of-range
        // numbers are skipped silently rather than rejected.
        val out = mutableSetOf<Int>()
        // Full-width commas and enumeration commas become ASCII commas first, so "1，3、5" parses
        // like "1,3,5".
        for (part in spec.replace("，", ",").replace("、", ",").split(",")) {
            val p = part.trim()
            if (p.isEmpty()) continue
            if ("-" in p) {
                // Only the first two pieces of the split are used, so "2-4-9" reads as 2 to 4. A
                // leading dash, as in "-5", leaves a empty, and that part is skipped.
                val (a, b) = p.split("-")
                val lo = a.trim().toIntOrNull() ?: continue
                // An empty upper end means the last page: with total 10, "8-" becomes 8..10. A
                // reversed range such as "5-3" produces nothing.
                val hi = b.trim().let { if (it.isEmpty()) total else it.toIntOrNull() } ?: continue
                // Each page number is checked against 1..total, so "8-20" on a 10-page file keeps
                // 8, 9 and 10, stored as indices 7, 8 and 9.
                for (i in lo..hi) if (i in 1..total) out += i - 1
            } else p.toIntOrNull()?.let { if (it in 1..total) out += it - 1 }
        }
        // The result is sorted ascending whatever order was typed: "5,1-2" gives [0, 1, 4].
        // Callers take first and last as the lowest and highest pages.
        return out.sorted()
    }

    val list: List<ToolDescriptor> = listOf(
        pdfTool("pdfinfo", "PDF 信息", "页数、每页尺寸、体积，秒级返回",
            keywords = listOf("pdf", "xinxi", "页数", "尺寸"), button = "读取",
            fields = emptyList(),
        ) { job, doc ->
            buildString {
                append("文件　${job.info.displayName}\n")
                append("页数　${doc.pages.size}　体积　${TimeFormat.bytes(doc.bytes)}\n")
                // Pages are grouped by their width×height text, so a file with 10 pages of one
                // size and 2 of another lists two entries, with counts 10 and 2.
                val sizes = doc.pages.groupingBy { "${it.widthPt}×${it.heightPt}" }.eachCount()
                append("页幅分布　" + sizes.entries.joinToString("、") { "${it.key} ×${it.value} 页" } + "\n")
                val a4 = "595×842"
                // Only an exact 595×842 match counts. A landscape page, written as 842×595, falls
                // into the remainder.
                val portrait = doc.pages.count { "${it.widthPt}×${it.heightPt}" == a4 }
                append("按 A4（595×842 pt）算有 $portrait 页；其余可能是扫描件或横版。")
            }
        },

        pdfTool("pdfsplit", "PDF 拆分", "挑出连续几页另存一份，页码写 1-3,5 这样",
            keywords = listOf("pdf", "chai", "拆分", "抽页", "另存"), button = "拆分并导出",
            fields = listOf(FieldSpec.Text("要留下的页", "1-3")),
        ) { job, doc ->
            val keep = parsePages(job.inputs.text("要留下的页"), doc.pages.size)
            // An empty or unreadable spec leaves keep empty, and require then fails with this
            // message instead of building an empty PDF.
            require(keep.isNotEmpty()) { "页码没认出来。写 1-3、5、8- 这种，从 1 开始数" }
            val tmp = Exporter.tempFile(job.context, "split_${System.currentTimeMillis()}.pdf")
            // Rebuild's fraction is mapped onto 0.15–0.9 of the progress bar, so a reported 0.5
            // shows as 0.525. Progress jumps to 1 after export.
            val pages = PdfKit.rebuild(job.context, keep.map { PdfKit.Job(job.uri, it) }, tmp,
                progress = { job.progress(0.15f + it * 0.75f) })
            // The name uses the lowest and highest kept pages, so "1-3,5" gives a name ending in
            // 第1到5页 even though page 4 is left out.
            val name = "${job.info.displayName.substringBeforeLast('.')}_第${keep.first() + 1}到${keep.last() + 1}页.pdf"
            val uri = PdfKit.exportPdf(job.context, tmp, name)
            job.progress(1f)
            buildString {
                append("抽出 $pages 页，写成新的 PDF（${TimeFormat.bytes(tmp.length())}）。\n")
                append("每页按原尺寸重画成图片，文字不能再选中——这是系统 API 的限制，无损拆分要用桌面工具。\n")
                append(uri)
            }
        },

        pdfTool("pdfrotate", "PDF 旋转", "整本转 90/180/270，或只转挑出来的几页",
            keywords = listOf("pdf", "xuanzhuan", "旋转", "方向"), button = "旋转并导出",
            fields = listOf(
                FieldSpec.Choice("角度", listOf("右转 90°", "倒过来 180°", "左转 90°")),
                FieldSpec.Text("只转这些页（留空=全部）", ""),
            ),
        ) { job, doc ->
            val deg = listOf(90, 180, 270)[job.inputs.indexOf("角度", listOf("右转 90°", "倒过来 180°", "左转 90°"))]
            val only = job.inputs.text("只转这些页（留空=全部）")
            // A blank field rotates every page. A non-blank field that parses to nothing fails the
            // require below instead of falling back to all pages.
            val target = if (only.isBlank()) doc.pages.indices.toList() else parsePages(only, doc.pages.size)
            require(target.isNotEmpty()) { "页码没认出来" }
            val tmp = Exporter.tempFile(job.context, "rot_${System.currentTimeMillis()}.pdf")
            // Every page is rebuilt, not only the targets. Pages outside target get angle 0, so
            // the output keeps the original page count and order.
            val pages = PdfKit.rebuild(job.context,
                doc.pages.indices.map { PdfKit.Job(job.uri, it, if (it in target) deg else 0) }, tmp,
                progress = { job.progress(0.1f + it * 0.85f) })
            val name = "${job.info.displayName.substringBeforeLast('.')}_转$deg.pdf"
            val uri = PdfKit.exportPdf(job.context, tmp, name)
            "已重排 $pages 页（其中 ${target.size} 页转了 $deg°）\n$uri"
        },

        pdfTool("pdfdrop", "PDF 删页", "把不要的页删掉重排，页码写 2,4-6",
            keywords = listOf("pdf", "shan", "删页", "去掉"), button = "删掉并导出",
            fields = listOf(FieldSpec.Text("要删掉的页", "")),
        ) { job, doc ->
            val drop = parsePages(job.inputs.text("要删掉的页"), doc.pages.size).toSet()
            // Both checks guard rebuild. Having nothing to delete is an error, and deleting every
            // page, for example "1-", leaves keep empty and fails as well.
            require(drop.isNotEmpty()) { "写下要删的页码，例如 2 或 4-6" }
            // keep is the complement of drop, in original order. With 6 pages and "2,4-6", drop is
            // {1,3,4,5} and keep is [0, 2].
            val keep = doc.pages.indices.filter { it !in drop }
            require(keep.isNotEmpty()) { "删完就没页了" }
            val tmp = Exporter.tempFile(job.context, "drop_${System.currentTimeMillis()}.pdf")
            val pages = PdfKit.rebuild(job.context, keep.map { PdfKit.Job(job.uri, it) }, tmp,
                progress = { job.progress(0.1f + it * 0.85f) })
            val name = "${job.info.displayName.substringBeforeLast('.')}_去${drop.size}页.pdf"
            val uri = PdfKit.exportPdf(job.context, tmp, name)
            "剩 $pages 页（删掉 ${drop.size} 页）· ${TimeFormat.bytes(tmp.length())}\n$uri"
        },

        pdfTool("pdfimg", "PDF 转图片", "每页渲染成 PNG 存相册，最多 60 页",
            keywords = listOf("pdf", "tupian", "转图片", "png"), button = "转成图片",
            fields = listOf(FieldSpec.Choice("清晰度", listOf("标准 1x", "清晰 2x", "很清 3x"))),
        ) { job, doc ->
            val scale = listOf(1f, 2f, 3f)[job.inputs.indexOf("清晰度", listOf("标准 1x", "清晰 2x", "很清 3x"))]
            // Rendering stops at 60 pages. A 75-page file exports pages 1 to 60, and the message
            // below tells the user about the rest.
            val cap = minOf(doc.pages.size, 60)
            var first = ""
            var done = 0
            for (i in 0 until cap) {
                // Each page is rendered, written as PNG and saved before the next one starts. The
                // bitmap is recycled after saving, so it is released before the next render.
                val bmp = PdfKit.renderPage(job.context, job.uri, i, scale)
                val name = "${job.info.displayName.substringBeforeLast('.')}_第${i + 1}页.png"
                val tmp = Exporter.tempFile(job.context, name)
                tmp.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
                val uri = com.calnenor.toolbox.media.Exporter.save(job.context, tmp, name, "image/png",
                    com.calnenor.toolbox.media.ExportKind.IMAGE)
                // Only the first page's uri is kept for the summary. With zero pages the loop
                // never runs and done stays 0.
                if (i == 0) first = uri.toString()
                done = i + 1
                bmp.recycle()
                // Progress counts finished pages: with cap 60, page 30 reports 0.5.
                job.progress((i + 1f) / cap)
            }
            buildString {
                append("已导出 $done 页 PNG，都在相册「样例工具箱」里。\n")
                append(if (doc.pages.size > 60) "文件共 ${doc.pages.size} 页，本工具一次最多 60 页，剩下的先用「PDF 拆分」分批。\n" else "")
                append("第一页示例：\n$first")
            }
        },

        // ====== PDF 合并 ======

        liveTool(Category.DOC, "doc.pdfmerge", "PDF 合并",
            "两份 PDF 顺序接成一本，页幅各保各的",
            listOf("pdf", "hebing", "合并", "拼接"), com.calnenor.toolbox.core.Tier.SYSTEM,
        ) {
            // The merge tool is a live screen rather than a file job, and PdfMergeContent is its
            // content.
            PdfMergeContent()
        },

        // ====== 文本工具 ======

        textTool(Category.DOC, "doc.vcardio", "vCard 导入导出",
            "把 .vcf 文本读成字段，或反过来生成名片",
            listOf("vcf", "mingpian", "名片", "通讯录", "导入", "导出"),
            *arrayOf(
                FieldSpec.Choice("方向", listOf("解析 vcf", "生成 vcf")),
                FieldSpec.Area("内容", ""),
            ),
            button = "执行",
        ) {
            val raw = this.raw("内容")
            if (indexOf("方向", listOf("解析 vcf", "生成 vcf")) == 0) {
                require(raw.isNotBlank()) { "把 .vcf 文本粘进来" }
                // Splitting on each BEGIN:VCARD line, case-insensitively and line by line, gives
                // one chunk per card. Any non-blank text before the first BEGIN also counts as a
                // card.
                val cards = raw.split(Regex("(?im)^BEGIN:VCARD\\s*$")).map { it.trim() }.filter { it.isNotBlank() }
                buildString {
                    append("认出 ${cards.size} 张名片\n")
                    for ((i, c) in cards.withIndex()) {
                        // 字段名（去掉 ;TYPE= 之类参数并转大写） -> 值们
                        val props = linkedMapOf<String, MutableList<String>>()
                        for (line in c.split("\n")) {
                            // trim also strips the carriage return of CRLF text, and any trailing
                            // backslash is then removed.
                            val l = line.trim().removeSuffix("\\")
                            val sep = l.indexOf(":")
                            // Lines with no colon, or that start with one, are ignored. Parameters
                            // after ; are cut, so TEL;TYPE=CELL:123 is stored under TEL.
                            if (sep > 0) {
                                val key = l.substring(0, sep).substringBefore(";").uppercase()
                                // Repeated keys collect all their values, so two TEL lines print
                                // as one row joined with ；. An escaped \n becomes " / " and commas
                                // become spaces.
                                props.getOrPut(key) { mutableListOf() }
                                    .add(l.substring(sep + 1).replace("\\n", " / ").replace(",", " ").trim())
                            }
                        }
                        append("— ${i + 1} —\n")
                        listOf("FN" to "姓名", "TEL" to "电话", "EMAIL" to "邮箱",
                            "ORG" to "公司", "TITLE" to "职务", "ADR" to "地址", "NOTE" to "备注")
                            .forEach { (k, label) -> props[k]?.let { append("$label　${it.joinToString("；")}\n") } }
                        // Each chunk contains its own VERSION and END lines, so those keys are
                        // excluded along with the labelled ones. Any other key is listed by name
                        // only.
                        val extra = props.keys.filter { it !in setOf("FN", "TEL", "EMAIL", "ORG", "TITLE", "ADR", "NOTE", "VERSION", "END") }
                        if (extra.isNotEmpty()) append("其它　${extra.joinToString("、")}\n")
                    }
                    append("字段名按 vCard 3.0 的常见项解读，认不出的项只列名字不猜含义。")
                }
            } else {
                // 生成：每行"姓名|电话|邮箱|公司|职务"
                require(raw.isNotBlank()) { "按「姓名|电话|邮箱|公司|职务」每行一个人" }
                buildString {
                    // Each non-blank line becomes one card. Fields are split on |, and missing
                    // trailing fields count as empty, so a line with only a name and a phone
                    // writes just N, FN and TEL.
                    for (line in raw.split("\n").map { it.trim() }.filter { it.isNotEmpty() }) {
                        val p = line.split("|").map { it.trim() }
                        append("BEGIN:VCARD\nVERSION:3.0\n")
                        // The whole first field goes into the given-name slot of N, with the
                        // family name left empty.
                        append("N:;${p.getOrElse(0) { "" }};;;\n")
                        append("FN:${p.getOrElse(0) { "" }}\n")
                        // p[1] is only read when getOrElse has found that field present and
                        // non-empty; the same holds for p[2] to p[4].
                        if (p.getOrElse(1) { "" }.isNotEmpty()) append("TEL;TYPE=CELL:${p[1]}\n")
                        if (p.getOrElse(2) { "" }.isNotEmpty()) append("EMAIL:${p[2]}\n")
                        if (p.getOrElse(3) { "" }.isNotEmpty()) append("ORG:${p[3]}\n")
                        if (p.getOrElse(4) { "" }.isNotEmpty()) append("TITLE:${p[4]}\n")
                        // A blank line separates cards, and trimEnd drops the one after the last
                        // card.
                        append("END:VCARD\n\n")
                    }
                }.trimEnd()
            }
        },

        textTool(Category.DOC, "doc2.ics", "ICS 日历生成",
            "一行一条事件，生成可导入的 .ics 文本",
            listOf("ics", "rili", "日历", "导入", "事件"),
            *arrayOf(
                FieldSpec.Area("事件列表", "2026-10-20 14:00 项目评审 60\n2026-10-22 09:30 周会 30 提前15分钟提醒"),
                FieldSpec.Text("时区代号", "Asia/Shanghai"),
            ),
            button = "生成",
        ) {
            val lines = raw("事件列表").replace("\r\n", "\n").split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            require(lines.isNotEmpty()) { "一行一条事件：日期 时间 标题 [时长] [提前N分钟提醒]" }
            val zone = text("时区代号").ifBlank { "Asia/Shanghai" }
            val sb = StringBuilder()
            // Calendar lines end with CRLF, as the iCalendar format requires.
            sb.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//sample//toolbox//CN\r\nCALSCALE:GREGORIAN\r\nMETHOD:PUBLISH\r\n")
            var made = 0
            for (line in lines) {
                // 日期形如 2026-10-20，时间形如 14:00，标题是剩下的文字
                val date = Regex("""(\d{4})-(\d{2})-(\d{2})""").find(line) ?: continue
                val timeM = Regex("""(\d{1,2}):(\d{2})""").find(line)
                // Duration is taken from an explicit "N分钟" first. Otherwise it is the last 1–3
                // digit number that stands alone as a word, so "09:30 周会 30" gives 30. With
                // neither, it defaults to 60. The reminder "提前N分钟提醒" is left out of this search.
                val plain = line.replace(Regex("""提前\d+分钟提醒"""), "")
                // For "2026-10-22 09:30 周会 30 提前15分钟提醒", no 分钟 remains in plain, so the fallback
                // is used. It skips 09 because a colon follows it. A standalone number of up to
                // three digits inside a title is also read as the duration.
                val durM = Regex("""(\d+)\s*分钟""").find(plain) ?: Regex("""^.*\s(\d{1,3})(?=\s|$)""").find(plain)
                val durMin = durM?.groupValues?.get(1)?.toIntOrNull() ?: 60
                val remindM = Regex("""提前(\d+)分钟""").find(line)
                val remind = remindM?.groupValues?.get(1)?.toIntOrNull()
                val y = date.groupValues[1].toInt(); val mo = date.groupValues[2].toInt(); val d = date.groupValues[3].toInt()
                // A line with no time starts at 09:00.
                val hh = timeM?.groupValues?.get(1)?.toIntOrNull() ?: 9
                val mi = timeM?.groupValues?.get(2)?.toIntOrNull() ?: 0
                val dtStart = utc(y, mo, d, hh, mi, zone)
                // The end passes start minutes plus duration. Calendar is lenient by default, so
                // 14:00 plus 60 sets minute 60, which rolls over to 15:00; overflow past midnight
                // moves to the next day.
                val dtEnd = utc(y, mo, d, hh, mi + durMin, zone)
                // 标题：去掉日期、时间、时长和"提前N分钟提醒"后剩下的文字
                var title = (durM?.let { plain.removeRange(it.groups[1]!!.range.first, it.range.last + 1) } ?: plain)
                    .replace(Regex("""\d{4}-\d{2}-\d{2}"""), "")
                    .replace(Regex("""\d{1,2}:\d{2}"""), "")
                    .replace(Regex("""提前\d+分钟提醒"""), "")
                    .replace(Regex("""\d+\s*分钟"""), "")
                    .trim()
                // Only the duration number is cut at its own position, then dates, times and any
                // N分钟 text are removed everywhere. The example above leaves 周会. A line with
                // nothing left is skipped, just like one with no date.
                if (title.isBlank()) continue
                sb.append("BEGIN:VEVENT\r\n")
                // made is appended so that two events with the same start still get distinct UIDs.
                sb.append("UID:sample-${dtStart.replace(":", "").replace("-", "")}-$made@toolbox.example\r\n")
                // DTSTAMP is computed from the event's own local start and zone, so it carries the
                // same value as DTSTART.
                val stamp = "DTSTAMP:" + stampUtc(y, mo, d, hh, mi, zone) + "\r\n"
                sb.append(stamp)
                sb.append("DTSTART:$dtStart\r\n")
                sb.append("DTEND:$dtEnd\r\n")
                // Commas in the title are escaped as \, as iCalendar text values require.
                sb.append("SUMMARY:${title.replace(",", "\\,")}\r\n")
                // A reminder of 15 gives TRIGGER:-PT15M, which fires 15 minutes before DTSTART.
                if (remind != null) sb.append("BEGIN:VALARM\r\nTRIGGER:-PT${remind}M\nACTION:DISPLAY\nDESCRIPTION:提醒\nEND:VALARM\r\n")
                sb.append("END:VEVENT\r\n")
                made++
            }
            sb.append("END:VCALENDAR\r\n")
            // This check runs after the whole loop, so skipped lines only cause an error when
            // every line was skipped.
            require(made > 0) { "一条事件都没解析出来。日期要写成 2026-10-20 14:00 标题 60" }
            buildString {
                append("生成 $made 条事件（时间按 UTC 存，导入方会换回本地时区）。\n")
                append(sb.toString())
            }
        },

        fileTool(Category.DOC, "doc.whiteboard", "白板增强",
            "把拍歪拍暗的白板/黑板照片拉成接近扫描件",
            arrayOf("image/*"),
            listOf("baiban", "增强", "扫描件", "黑板", "拍照"),
            tier = com.calnenor.toolbox.core.Tier.SYSTEM, button = "增强并导出",
            fields = listOf(
                FieldSpec.Text("白点（越小白越多）", "0.72"),
                FieldSpec.Text("对比度 1~3", "1.6"),
                FieldSpec.Choice("色调", listOf("灰度", "彩色")),
            ),
        ) {
            // The image is loaded through Pickers.load with 2400 before any input is read, and
            // progress moves to 0.4 once it is in memory.
            val bmp = com.calnenor.toolbox.tools.image.Pickers.load(context, uri, 2400)
            progress(0.4f)
            // Inputs are clamped rather than rejected: a white point of 1.5 becomes 0.98, and a
            // contrast of 5 becomes 3.
            val wp = inputs.num("白点（越小白越多）", 0.72).coerceIn(0.3, 0.98).toFloat()
            val cn = inputs.num("对比度 1~3", 1.6).coerceIn(1.0, 3.0).toFloat()
            // Choice index 0 (灰度) selects grayscale; any other choice keeps colour.
            val gray = inputs.indexOf("色调", listOf("灰度", "彩色")) == 0
            val result = ImageOps.whiteboard(bmp, wp, cn, gray)
            // saveBitmap's result is the last expression, so it is the value this block returns.
            saveBitmap(result, "${info.displayName.substringBeforeLast('.')}_增强.png",
                android.graphics.Bitmap.CompressFormat.PNG, 100, "image/png")
        },
    )

    // ====== 时间工具 ======

    /** 把"本地时间 + 时区代号"换成 UTC 的 ICS 时间戳（yyyyMMdd'T'HHmmss'Z'），取时区出错时按 UTC。 */
    private fun utc(y: Int, m: Int, d: Int, hh: Int, mm: Int, zone: String): String {
        val tz = try { java.util.TimeZone.getTimeZone(zone) } catch (e: Throwable) { java.util.TimeZone.getTimeZone("UTC") }
        val cal = java.util.Calendar.getInstance(tz)
        // clear resets every field, including milliseconds, so the set call fixes the instant to
        // the exact second given.
        cal.clear()
        // Calendar months start at 0, hence m - 1. Example: 2026-10-20 14:00 in Asia/Shanghai
        // (UTC+8) is 06:00 UTC, formatted as 20261020T060000Z.
        cal.set(y, m - 1, d, hh, mm, 0)
        // The same instant is read through a UTC calendar, so the fields printed below are UTC
        // fields.
        val utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        utc.timeInMillis = cal.timeInMillis
        return String.format("%04d%02d%02dT%02d%02d%02dZ",
            utc.get(java.util.Calendar.YEAR), utc.get(java.util.Calendar.MONTH) + 1,
            utc.get(java.util.Calendar.DAY_OF_MONTH), utc.get(java.util.Calendar.HOUR_OF_DAY),
            utc.get(java.util.Calendar.MINUTE), utc.get(java.util.Calendar.SECOND))
    }

    /** 与 utc 相同的时间戳，保证以 Z 结尾。 */
    private fun stampUtc(y: Int, m: Int, d: Int, hh: Int, mm: Int, zone: String) =
        utc(y, m, d, hh, mm, zone).removeSuffix("Z") + "Z"
}
