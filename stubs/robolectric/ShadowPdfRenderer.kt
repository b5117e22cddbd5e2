// Stand-in for the device's PDF engine under Robolectric: android-all carries PdfRenderer without
// its native reader, so this shadow hands the reading and drawing to Apache PDFBox. The app's own
// code (media/PdfKit) calls PdfRenderer as it would on a phone. Registered in robolectric.properties.
package com.calnenor.toolbox.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    lateinit var doc: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // A file PDFBox cannot parse fails with an IOException, as the real constructor does.
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        // Only the index is checked, so pages can be open together here, whereas the real openPage
        // throws while another page is still open.
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            from(PdfRenderer::class.java, real), from(Int::class.javaPrimitiveType, index))
    }

    @Implementation
    fun close() {
        doc.close()
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    /** Page size in points, as seen with the page's /Rotate applied. */
    private fun size(): Pair<Int, Int> {
        val page = owner.doc.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 != 0) box.height.toInt() to box.width.toInt() else box.width.toInt() to box.height.toInt()
    }

    @Implementation fun getIndex(): Int = index
    @Implementation fun getWidth(): Int = size().first
    @Implementation fun getHeight(): Int = size().second

    /** Draws the page over [bitmap]: through [transform] (points to pixels) if given, else stretched to fill it. */
    @Implementation
    fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val (w, h) = size()
        val scale = if (transform == null) maxOf(bitmap.width.toFloat() / w, bitmap.height.toFloat() / h) else 1f
        val img = PDFRenderer(owner.doc).renderImage(index, scale, ImageType.ARGB)
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        val drawn = Bitmap.createBitmap(px, img.width, img.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            clip?.let { clipRect(it) }
            if (transform != null) { concat(transform); drawBitmap(drawn, null, Rect(0, 0, w, h), null) }
            else drawBitmap(drawn, null, Rect(0, 0, bitmap.width, bitmap.height), null)
        }
        drawn.recycle()
    }

    @Implementation fun close() {}
}
