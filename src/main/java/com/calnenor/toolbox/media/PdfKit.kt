package com.calnenor.toolbox.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import java.io.File

/**
 * PDF 读写：系统 [PdfRenderer] 读页数、页幅并把页面渲染成位图，[PdfDocument] 把位图逐页写成新 PDF。
 * 系统 API 拿不到原页面的矢量内容，所以拆分、旋转、删页、合并都是「逐页重画成图片」。
 */
object PdfKit {

    /** 重画时每 pt 用几个像素（2 = 144 dpi）。 */
    private const val RASTER = 2

    /** 一页的页幅，单位 pt（1/72 英寸）。 */
    class Page(val widthPt: Int, val heightPt: Int)

    /** 文档信息：每页页幅与文件字节数。 */
    class DocInfo(val pages: List<Page>, val bytes: Long)

    /** 新文档里的一页：取 [uri] 的第 [pageIndex] 页（从 0 起），顺时针转 [rotation] 度。 */
    class Job(val uri: Uri, val pageIndex: Int, val rotation: Int = 0)

    private fun open(ctx: Context, uri: Uri): PdfRenderer {
        val fd = ctx.contentResolver.openFileDescriptor(uri, "r") ?: error("读不到这个文件")
        // PdfRenderer takes the descriptor and closes it with itself.
        return try { PdfRenderer(fd) } catch (e: Exception) {
            fd.close()
            error("打不开这份 PDF（可能已加密或损坏）")
        }
    }

    fun inspect(ctx: Context, uri: Uri): DocInfo {
        val size = ctx.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        val pages = open(ctx, uri).use { r ->
            (0 until r.pageCount).map { i -> r.openPage(i).use { Page(it.width, it.height) } }
        }
        return DocInfo(pages, size)
    }

    /** 把第 [i] 页按 [scale] 倍（1 = 每 pt 一像素）渲染到白底位图。 */
    fun renderPage(ctx: Context, uri: Uri, i: Int, scale: Float): Bitmap =
        open(ctx, uri).use { r -> r.openPage(i).use { render(it, scale) } }

    private fun render(p: PdfRenderer.Page, scale: Float): Bitmap {
        val bmp = Bitmap.createBitmap((p.width * scale).toInt().coerceAtLeast(1),
            (p.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The renderer leaves unpainted areas transparent, so the page gets a white ground first.
        bmp.eraseColor(Color.WHITE)
        p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
        return bmp
    }

    /** 按 [jobs] 的顺序逐页重画成图片写进 [outFile]，返回写入的页数。 */
    fun rebuild(ctx: Context, jobs: List<Job>, outFile: File, progress: (Float) -> Unit = {}): Int {
        val doc = PdfDocument()
        val renderers = HashMap<Uri, PdfRenderer>()
        try {
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            jobs.forEachIndexed { n, job ->
                val r = renderers.getOrPut(job.uri) { open(ctx, job.uri) }
                r.openPage(job.pageIndex).use { p ->
                    val bmp = render(p, RASTER.toFloat())
                    val turned = job.rotation % 180 != 0
                    val w = if (turned) p.height else p.width
                    val h = if (turned) p.width else p.height
                    val page = doc.startPage(PdfDocument.PageInfo.Builder(w, h, n + 1).create())
                    page.canvas.apply {
                        // Rotate about the page centre so the turned page fills the new page box.
                        translate(w / 2f, h / 2f)
                        rotate(job.rotation.toFloat())
                        translate(-p.width / 2f, -p.height / 2f)
                        drawBitmap(bmp, null, RectF(0f, 0f, p.width.toFloat(), p.height.toFloat()), paint)
                    }
                    doc.finishPage(page)
                    bmp.recycle()
                }
                progress((n + 1f) / jobs.size)
            }
            outFile.outputStream().use { doc.writeTo(it) }
        } finally {
            renderers.values.forEach { it.close() }
            doc.close()
        }
        return jobs.size
    }

    /** 把写好的 PDF 交给 [Exporter] 存到下载目录。 */
    fun exportPdf(ctx: Context, file: File, name: String): Uri =
        Exporter.save(ctx, file, name, "application/pdf", ExportKind.FILE)
}
