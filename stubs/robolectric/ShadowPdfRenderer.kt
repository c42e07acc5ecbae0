// Stand-in for the phone's PdfRenderer and its Page, which have no native side under
// Robolectric: the PDF is read and each page drawn by Apache PDFBox.
package com.evletra.docscanner.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    lateinit var doc: PDDocument

    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation fun getPageCount() = doc.numberOfPages

    @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation fun close() {
        doc.close()
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var doc: PDDocument
    private var index = 0
    private val box get() = doc.getPage(index).mediaBox

    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    @Implementation fun getWidth() = box.width.roundToInt()
    @Implementation fun getHeight() = box.height.roundToInt()

    /** Draws the page scaled to the bitmap. */
    @Implementation fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // Ignores destClip, transform and renderMode, which the platform render applies. Instead
        // it scales the page by width alone and cuts off whatever does not fit in the bitmap.
        val image = PDFRenderer(doc).renderImage(index, destination.width / box.width)
        val w = minOf(image.width, destination.width)
        val h = minOf(image.height, destination.height)
        destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation fun close() {}
}
