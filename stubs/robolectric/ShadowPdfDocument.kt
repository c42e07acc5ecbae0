// Stand-in for the phone's PdfDocument, which Robolectric cannot write: each page is
// drawn into a bitmap of its size in points, and writeTo hands them to Apache PDFBox.
package com.evletra.docscanner.stubs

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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Bitmap? = null

    @Implementation fun __constructor__() {}

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bmp = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also { current = it }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bmp)), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation fun finishPage(page: PdfDocument.Page) { pages.add(page.info to current!!) }

    @Implementation fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation fun writeTo(out: OutputStream) = PDDocument().use { doc ->
        for ((info, bmp) in pages) {
            val w = bmp.width
            val h = bmp.height
            val px = IntArray(w * h)
            bmp.getPixels(px, 0, w, 0, 0, w, h)
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, px, 0, w) }
            val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
            doc.addPage(page)
            // Each page is written as one lossless raster image with no alpha, whereas the
            // platform PdfDocument keeps whatever was drawn on the page canvas as PDF drawing
            // content.
            PDPageContentStream(doc, page).use { it.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, w.toFloat(), h.toFloat()) }
        }
        doc.save(out)
    }

    @Implementation fun close() {}
}
