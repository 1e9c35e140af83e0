package com.obvotec.agylia.agylia

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.download.DownloadState
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.tincan.TincanContentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Signs in as alice and waits for her catalogue, which the home loads again after a sign-in. */
fun AppRun.signInToTheCatalogue() {
    signIn("alice", "Passw0rd!")
    waitUntil { app.catalogueService.getItem("c-safety") != null }
}

/** Downloads the catalogue item through the app's own download queue and waits until it is stored. */
fun AppRun.download(id: String): CatalogueItem {
    val item = app.catalogueService.getItem(id)!!
    app.downloadManager.enqueue(item, true)
    waitUntil { item.downloadState == DownloadState.DOWNLOADED }
    return item
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val run = AppRun()
    private var player: ActivityController<TincanContentActivity>? = null

    @After
    fun closePlayer() {
        player?.pause()?.stop()?.destroy()
        // Stops the player's local server as well, so a later test's player can listen on the same
        // fixed port.
        player?.get()?.server?.stop()
    }

    /** Signs in, downloads the item through the app's queue if asked, opens it as the home does. */
    private fun open(id: String, download: Boolean, from: Int? = null): TincanContentActivity {
        run.signInToTheCatalogue()
        // from names a home menu screen to leave open under the player before the item opens.
        from?.let { shadowOf(run.home).clickMenuItem(it) }
        val item = if (download) run.download(id) else run.app.catalogueService.getItem(id)!!
        run.controller.openCatalogueItem(item, true)
        var intent: Intent? = null
        // Polls until the controller has started an activity and keeps that intent.
        run.waitUntil { shadowOf(run.app).nextStartedActivity?.also { intent = it } != null }
        // setup runs create, start and resume, which loads the page that loaded reads.
        player = Robolectric.buildActivity(TincanContentActivity::class.java, intent).setup()
        return player!!.get()
    }

    private fun loaded(player: TincanContentActivity): Uri = Uri.parse(shadowOf(player.webView).lastLoadedUrl)

    private fun assertXapiParameters(url: Uri, player: TincanContentActivity) {
        // The endpoint is the local server's /tincan/ path in every test, the online one included.
        assertEquals("http://127.0.0.1:4444/tincan/", url.getQueryParameter("endpoint"))
        assertEquals(run.app.getSignInResponse().lrsConfig.actor, url.getQueryParameter("actor"))
        assertEquals(player.item!!.activityId, url.getQueryParameter("activity_id"))
        assertEquals(player.item!!.activityId, url.getQueryParameter("grouping"))
        assertEquals("IGNORED", url.getQueryParameter("auth"))
    }

    /** A request to the player's local server. */
    private fun local(method: String, path: String, vararg headers: Pair<String, String>, body: String? = null): HttpURLConnection {
        val connection = URL("http://127.0.0.1:4444$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        headers.forEach { connection.setRequestProperty(it.first, it.second) }
        if (body != null) {
            connection.doOutput = true
            // Output is enabled and written only when a body is given, and always before any
            // response is read.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection
    }

    /**
     * Codes of 400 and up carry their body on errorStream, so a 404 or 416 still reads as text; a
     * missing stream gives an empty string.
     */
    private val HttpURLConnection.text: String get() = ((if (responseCode < 400) inputStream else errorStream)?.readBytes() ?: ByteArray(0)).decodeToString()

    @Test
    fun downloadedCourseOpensFromTheLocalServerWhichStoresItsStatementsStateAndEnd() {
        // the notifications screen, left under the player, watches the store the state goes to
        val player = open("c-safety", download = true, from = R.id.menuNotifications)
        val url = loaded(player)
        assertEquals("http://127.0.0.1:4444/content/index.html", url.buildUpon().clearQuery().toString())
        assertXapiParameters(url, player)
        assertEquals("Fire Safety", player.supportActionBar!!.title)

        val page = local("GET", "/content/index.html")
        // The full page is read first; its length sets the range checks below.
        val pageText = page.text
        assertEquals(200, page.responseCode)
        // bytes=0-9 asks for ten bytes, so the reply is 206 with Content-Range bytes 0-9/N, where
        // N is the page length, and the body equals the page's first ten characters.
        val range = local("GET", "/content/index.html", "Range" to "bytes=0-9")
        assertEquals(206, range.responseCode)
        assertEquals("bytes 0-9/${pageText.length}", range.getHeaderField("Content-Range"))
        assertEquals(pageText.substring(0, 10), range.text)
        // Sending back the first reply's ETag yields 304 Not Modified.
        assertEquals(304, local("GET", "/content/index.html", "If-None-Match" to page.getHeaderField("ETag")).responseCode)
        // A range starting at the page length lies past its last byte, giving 416.
        assertEquals(416, local("GET", "/content/index.html", "Range" to "bytes=${pageText.length}-").responseCode)

        val statement = """{"verb":{"id":"http://adlnet.gov/expapi/verbs/attempted"}}"""
        assertEquals(204, local("POST", "/tincan/statements", "Content-Type" to "application/json", body = statement).responseCode)
        // Each statement is stored as its own file under filesDir/statements, here exactly one.
        assertEquals(listOf(statement), File(run.app.filesDir, "statements").listFiles()!!.map { it.readText() })
        // activityId is URL-encoded so its characters survive inside the query.
        val state = "/tincan/activities/state?activityId=" + URLEncoder.encode(player.item!!.activityId, "UTF-8") + "&stateId=bookmark"
        assertEquals(204, local("PUT", state, "Content-Type" to "application/json", body = """{"page":3}""").responseCode)
        val stored = local("GET", state)
        assertEquals(200, stored.responseCode)
        assertEquals("""{"page":3}""", stored.text)
        // The same state id under another registration is not found, so stored state is keyed by
        // registration too.
        assertEquals(404, local("GET", "$state&registration=other").responseCode)

        (shadowOf(player.webView).getJavascriptInterface("Android") as TincanContentActivity.JavascriptBridge).endContent("")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Completed", run.app.catalogueService.getItem("c-safety")!!.status)
    }

    @Test
    fun downloadedBridgeCourseOpensInTheBridgePlayerAtItsManifestsLaunchPage() {
        val player = open("b-manual-handling", download = true)
        val url = loaded(player)
        assertEquals("http://127.0.0.1:4444/bridge/.orbit/bridge/index.html", url.buildUpon().clearQuery().toString())
        // The bridge page receives the course's start page through launch_path.
        assertEquals("../content/course/start.html", url.getQueryParameter("launch_path"))
        assertXapiParameters(url, player)
        assertEquals(200, local("GET", "/bridge/.orbit/bridge/index.html").responseCode)
        assertEquals(200, local("GET", "/content/course/start.html").responseCode)
    }

    @Test
    fun courseNotDownloadedOpensOnlineAtTheContentServicesCourseUrl() {
        val player = open("c-safety", download = false)
        val url = loaded(player)
        // Not downloaded, the page comes from the server's content path for the item id.
        assertEquals(run.server!!.baseUrl() + "/content/c-safety/index.html", url.buildUpon().clearQuery().toString())
        assertXapiParameters(url, player)
    }
}
