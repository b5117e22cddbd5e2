/*
 * Turns a PDF with a text layer into a plain-text file. The picked file's bytes are checked for a
 * PDF header and passed to PdfText. The text is then written to a UTF-8 temp file and exported.
 * The tool returns a summary with page count, character count, file size, URI and the first 400
 * characters, and reports progress at 0.2, 0.8 and 1.0 between steps.
 */
package com.calnenor.toolbox.tools.doc

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.PdfText
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.fileTool

/** PDF 提取文字：从带文字层的 PDF 抽出纯文本（见 [PdfText]），存成 txt。
 *  只有图、没有文字层的 PDF 抽不出字，会直接报出原因和建议。 */
object PdfTextTools {
    val list: List<ToolDescriptor> = listOf(
        fileTool(
            Category.DOC,
            "doc3.pdfText",
            "PDF 提取文字",
            "把带文字层的 PDF 抽成纯文本，存成 txt 也能直接复制",
            arrayOf("application/pdf", "*/*"),
            listOf("PDF", "提取文字", "转文本", "txt", "复制", "抽取"),
            tier = Tier.PURE,
            button = "提取文字",
        ) {
            val bytes = bytes()
            // Needs more than four bytes beginning "%PDF", so a non-PDF stops here with a readable
            // message before any parsing.
            check(startsWithPdf(bytes)) { "这个文件不是 PDF（开头不是 %PDF-）\n换一个 PDF 再试" }
            progress(0.2f)

            // Only NoText is turned into an error that joins message and suggestion; other
            // exceptions pass through unchanged.
            val r = try {
                PdfText.extract(bytes)
            } catch (e: PdfText.NoText) {
                // 没有文字层时把原因和建议一起报出来。
                error("${e.message}\n${e.suggestion}")
            }
            progress(0.8f)

            // "scan.pdf" becomes "scan-文字.txt"; a name with no dot is kept whole before the
            // suffix.
            val baseName = info.displayName.substringBeforeLast('.') + "-文字.txt"
            val txt = temp(baseName)
            txt.writeText(r.text, Charsets.UTF_8)

            val uri = export(txt, baseName, "text/plain", ExportKind.FILE)
            progress(1f)

            // 摘要里注明页数、字数，以及是否按内嵌字符表还原。
            val mapNote = if (r.mapped) "按内嵌字符表还原" else "这份文件没有内嵌字符表，按原字节输出"
            val head = "读到 ${r.pages} 页文字层，共 ${r.text.length} 字（$mapNote）"
            "$head · ${TimeFormat.bytes(txt.length())}\n$uri\n\n开头一段：\n${r.text.take(400)}"
        }
    )

    /**
     * A file of exactly four bytes "%PDF" fails because the size must exceed four.
     */
    private fun startsWithPdf(bytes: ByteArray): Boolean =
        bytes.size > 4 && bytes[0] == '%'.code.toByte() && bytes[1] == 'P'.code.toByte() &&
            bytes[2] == 'D'.code.toByte() && bytes[3] == 'F'.code.toByte()
}
