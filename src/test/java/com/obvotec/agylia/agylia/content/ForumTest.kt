package com.obvotec.agylia.agylia.content

import android.webkit.WebView
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ForumFragment
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ForumTest {
    @get:Rule val run = AppRun()

    /** What the web view's engine does with a URL: its answer's redirect, else its page. */
    private fun fetch(url: String): Pair<String?, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the handshake's Location can be read as the web view
        // would see it.
        connection.instanceFollowRedirects = false
        // HttpURLConnection throws on inputStream for a 4xx or 5xx answer, so those answers are
        // read from errorStream.
        val page = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return connection.getHeaderField("Location") to page
    }

    /** Signs in and opens the forum at that address as its action URI does; the forum screen's web view. */
    private fun openForum(forum: String): WebView {
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.handleActionUri("forum://open?loc=$forum")
        // find needs the fragment's view, not just the fragment.
        run.waitUntil { run.shown() is ForumFragment && run.shown()!!.view != null }
        return run.find(R.id.webview)
    }

    /** J30: the forum page loads, and its sign-in handshake is answered signed with the scope's key. */
    @Test
    fun forumSignsTheLearnerIn() {
        val forum = run.server!!.baseUrl() + "/forum"
        val webView = openForum(forum)
        assertEquals(forum, shadowOf(webView).lastLoadedUrl)

        val handshake = fetch(forum).first!!
        // true means the app took the handshake over instead of letting the web view load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, handshake))
        val (_, page) = fetch(shadowOf(webView).lastLoadedUrl)
        assertTrue(page, page.contains("Signed in as Alice Smith"))
    }

    /** A handshake whose signature is not the scope key's is not answered. */
    @Test
    fun forgedHandshakeIsRefused() {
        val forum = run.server!!.baseUrl() + "/forum"
        val webView = openForum(forum)
        // Only the sig value changes; the rest of the handshake stays as the server sent it.
        val forged = fetch(forum).first!!.replace(Regex("sig=[0-9a-f]+"), "sig=" + "0".repeat(64))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, forged)
        assertEquals("", shadowOf(webView).lastLoadedUrl)
    }
}
