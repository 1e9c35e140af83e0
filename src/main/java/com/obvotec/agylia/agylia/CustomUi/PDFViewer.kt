/*
 * Renders every page of a PDF into a white bitmap as wide as the screen and stacks the images in a
 * vertical scrolling list, all while the screen is being created. The renderer stays open until
 * the screen is destroyed.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Shows a stored PDF (the "FILE" extra, an absolute path) page under page; "TITLE" names it.
 */
class PDFViewer : AppCompatActivity() {

    private var renderer: PdfRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(intent.getStringExtra("FILE")!!)
        title = intent.getStringExtra("TITLE") ?: file.name

        val pages = LinearLayout(this)
        pages.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(this)
        scroll.addView(pages)
        setContentView(scroll)

        val pdf = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        renderer = pdf
        val width = resources.displayMetrics.widthPixels
        for (i in 0 until pdf.pageCount) {
            val page = pdf.openPage(i)
            // The height keeps the page's aspect ratio, and multiplying before dividing keeps
            // precision: width 1080 and a 612×792 page give 1080*792/612 = 1397 pixels.
            val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // A renderer allows one open page at a time, so each page is closed before the next
            // one is opened.
            page.close()
            val image = ImageView(this)
            image.adjustViewBounds = true
            image.setImageBitmap(bitmap)
            pages.addView(image)
        }
    }

    override fun onDestroy() {
        // Closing the renderer also closes the file descriptor it was given.
        renderer?.close()
        super.onDestroy()
    }
}
