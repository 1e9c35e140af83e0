/*
 * Gives PdfRenderer and its pages a Robolectric shadow. The constructor scans the PDF's bytes
 * once, and openPage copies the size it found into each page's shadow, so every page of a file
 * reports the same width and height.
 */
package com.obvotec.agylia.agylia

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.io.FileInputStream
import java.io.IOException

/**
 * The PDF renderer for the tests (Robolectric has none): the page count and the page size (its
 * MediaBox, in points) come from the PDF; a page renders as a white sheet.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var renderer: PdfRenderer
    private var pages = 0
    private var size = listOf(0, 0)

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // ISO-8859-1 maps each byte to exactly one char, so the binary parts of a PDF cannot fail
        // to decode and the regexes see every byte.
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF")) throw IOException("Not a PDF")
        // The \b keeps /Type /Pages, the page tree node, out of the count: a file with one /Pages
        // entry and three /Page entries gives 3.
        pages = Regex("/Type /Page\\b").findAll(text).count()
        // Only the first MediaBox with a 0 0 origin is read, so [0 0 595 842] gives [595, 842]; a
        // file without one fails here with a NullPointerException.
        size = Regex("/MediaBox \\[0 0 (\\d+) (\\d+)]").find(text)!!.groupValues.drop(1).map { it.toInt() }
    }

    @Implementation
    fun getPageCount(): Int = pages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        // The Page constructor is not public, so it is reached by reflection; Robolectric then
        // runs ShadowPage's empty constructor in its place.
        val page = PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.java)
            .apply { isAccessible = true }.newInstance(renderer, index)
        Shadow.extract<ShadowPage>(page).size = size
        return page
    }

    @Implementation
    fun close() {
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        var size = listOf(0, 0)

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
        }

        @Implementation
        fun getWidth(): Int = size[0]

        @Implementation
        fun getHeight(): Int = size[1]

        @Implementation
        fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
            bitmap.eraseColor(Color.WHITE)
        }

        @Implementation
        fun close() {
        }
    }
}
