/*
 * Checks that image, PDF and chatbot items open in their viewers with what the server sent.
 * openFile follows the app's two-step flow for file items: the first open fetches the file and
 * ends back on the tile screen, and only the second open shows it. The image is checked by its
 * decoded bitmap's width, the PDF by the PDFViewer intent's title and the file's first bytes, and
 * the chatbot by the URL its web view loaded.
 */
package com.obvotec.agylia.agylia.content

import android.graphics.drawable.BitmapDrawable
import android.webkit.WebView
import android.widget.ImageView
import app.download.DownloadState
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.ChatBotActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ImageFragment
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewersTest {
    @get:Rule val run = AppRun()

    /** Opens a file item as the app does: the first time it is fetched (its progress screen goes back at the end), then it opens. */
    private fun openFile(id: String) {
        run.controller.openCatalogueItem(run.item(id), true)
        // Both conditions are needed: the state alone says nothing about whether the progress
        // screen has gone back yet.
        run.waitUntil { run.item(id).downloadState == DownloadState.DOWNLOADED && run.shown() is TileFragment }
        run.controller.openCatalogueItem(run.item(id), true)
    }

    /** J27: an image, a PDF and the chatbot open, each with what the server sent. */
    @Test
    fun imagePdfAndChatbotOpen() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        openFile("f-poster")
        run.waitUntil { run.shown() is ImageFragment }
        val image = run.find<ImageView>(R.id.image).drawable as BitmapDrawable
        assertEquals(64, image.bitmap.width)

        run.home.onBackPressedDispatcher.onBackPressed()
        run.waitUntil { run.shown() is TileFragment }
        openFile("f-handbook")
        // A PDF opens in an activity of its own, so the intent started on the application is
        // inspected instead of a fragment.
        val pdf = shadowOf(run.app).nextStartedActivity
        assertEquals(PDFViewer::class.java.name, pdf.component!!.className)
        assertEquals("Staff handbook", pdf.getStringExtra("TITLE"))
        // Every PDF file begins with %PDF, so this shows that FILE names a real downloaded
        // document.
        assertTrue(File(pdf.getStringExtra("FILE")!!).readText().startsWith("%PDF"))

        val base = run.server!!.baseUrl()
        run.controller.handleActionUri("chatbot://open?loc=$base/pages/assistant")
        val chat = Robolectric.buildActivity(ChatBotActivity::class.java, shadowOf(run.app).nextStartedActivity).setup().get()
        // The loaded URL is the location from the action URI with uid and name query parameters
        // added.
        assertEquals("$base/pages/assistant?uid=alice&name=Alice", shadowOf(chat.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
