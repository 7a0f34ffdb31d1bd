// Stand-in for android.graphics.pdf.PdfRenderer, a renderer that does not run under Robolectric
// (its constructor throws an Error there). Registered as a Robolectric shadow in
// robolectric.properties: it reads the page count and sizes from the PDF and draws the pages with
// PDFBox.
package com.alnenix.onboard.shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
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
    internal lateinit var pdf: ByteArray
    internal lateinit var sizes: List<Pair<Int, Int>>

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        pdf = FileInputStream(input.fileDescriptor).readBytes()
        sizes = PDDocument.load(pdf).use { doc -> doc.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() } }
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    @Implementation
    fun getIndex() = index

    @Implementation
    fun getWidth() = renderer.sizes[index].first

    @Implementation
    fun getHeight() = renderer.sizes[index].second

    /** Draws the page scaled to the bitmap's width (the clip and transform are not used here). */
    @Implementation
    fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val image = PDDocument.load(renderer.pdf).use { doc ->
            PDFRenderer(doc).renderImage(index, destination.width.toFloat() / getWidth())
        }
        val w = minOf(image.width, destination.width)
        val h = minOf(image.height, destination.height)
        destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() {}
}
