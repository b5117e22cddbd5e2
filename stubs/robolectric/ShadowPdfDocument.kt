// Stand-in for the device's PDF writer under Robolectric: android-all carries PdfDocument without
// its native Skia PDF backend. Each page's canvas draws into a bitmap of one pixel per point, and
// writeTo hands the pages to Apache PDFBox, one image per page at the page's size. The app's own
// code calls PdfDocument as it would on a phone. Registered in robolectric.properties.
package com.calnenor.toolbox.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject lateinit var real: PdfDocument
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    // Any non-zero handle: the real class treats zero as closed.
    @Implementation fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        ReflectionHelpers.callInstanceMethod<Unit>(real, "throwIfClosed")
        ReflectionHelpers.callInstanceMethod<Unit>(real, "throwIfCurrentPageNotFinished")
        // The PageInfo's content rect is not used: the canvas covers the whole bitmap, whereas the
        // real startPage passes that rect to its native page.
        val bmp = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        current = bmp
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            from(Canvas::class.java, Canvas(bmp)), from(PdfDocument.PageInfo::class.java, info))
        ReflectionHelpers.setField(real, "mCurrentPage", page)
        return page
    }

    @Implementation
    fun nativeFinishPage(document: Long) {
        pages += current!!
        current = null
    }

    @Implementation
    fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        PDDocument().use { pdf ->
            for (bmp in pages) {
                val (w, h) = bmp.width to bmp.height
                val page = PDPage(PDRectangle(w.toFloat(), h.toFloat())).also { pdf.addPage(it) }
                val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
                val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, px, 0, w) }
                // Drawing reaches the file only as pixels, so text on the page cannot be selected,
                // unlike a PDF from the real writer.
                PDPageContentStream(pdf, page).use { it.drawImage(LosslessFactory.createFromImage(pdf, img), 0f, 0f, w.toFloat(), h.toFloat()) }
            }
            pdf.save(out)
        }
    }

    @Implementation
    fun nativeClose(document: Long) {
        pages.forEach { it.recycle() }
        pages.clear()
    }
}
