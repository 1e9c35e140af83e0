package com.obvotec.agylia.agylia

import android.net.Uri
import android.os.Message
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.text.SimpleDateFormat
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LearnerPortalTest {
    @get:Rule val run = AppRun()

    private fun openPortal(): LearnerPortalActivity {
        run.signIn("alice", "Passw0rd!")
        run.controller.handleActionUri("learner-portal://open")
        // The activity is built from the exact intent the app started, so it receives the same
        // extras.
        return Robolectric.buildActivity(LearnerPortalActivity::class.java, shadowOf(run.app).nextStartedActivity).setup().get()
    }

    @Test
    fun learnerPortalOpensAtItsSsoUrlSignedWithTheScopeKeyAndClosesOnWindowClose() {
        val portal = openPortal()

        val url = shadowOf(portal.webView).lastLoadedUrl
        // The hash group takes 64 lowercase hex characters, the length of a SHA-256 digest written
        // in hex.
        val signed = Regex("https://demo\\.learnerportal\\.example/#/access/sso/callback/hash/([0-9a-f]{64})\\?sso=(.+)").matchEntire(url)!!
        val (hash, sso) = signed.destructured
        val payload = String(Base64.decode(sso, Base64.DEFAULT))
        val expiry = Regex("user=alice&exp=(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ)").matchEntire(payload)!!.groupValues[1]
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The expiry must be about now plus 5 × 60 000 ms (five minutes), within one minute; this
        // allows for the format's whole seconds and the time the test takes.
        assertTrue(abs(format.parse(expiry)!!.time - (System.currentTimeMillis() + 5 * 60_000)) < 60_000)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(run.app.scope!!.apiKey!!.toByteArray(), "HmacSHA256")) }
        // The MAC is computed over the still-encoded sso string, not the decoded payload; "%02x"
        // writes each of its 32 bytes as two hex digits, giving the 64 characters matched above.
        assertEquals(mac.doFinal(sso.toByteArray()).joinToString("") { "%02x".format(it) }, hash)

        // A minimal main-frame GET request carrying the close URL is enough for the client's
        // override check.
        val close = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("ios://window.close")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A true result means the client handled the URL itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(portal.webView).webViewClient.shouldOverrideUrlLoading(portal.webView, close))
        assertTrue(portal.isFinishing)
    }

    @Test
    fun aWindowThePagesScriptOpensLeavesThePortalAsItIs() {
        val portal = openPortal()
        // An UNKNOWN_TYPE hit test with no extra makes the new window look opened by script rather
        // than by a tapped link.
        shadowOf(portal.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // Returning false refuses the new window.
        assertFalse(shadowOf(portal.webView).webChromeClient.onCreateWindow(portal.webView, false, false, Message()))
        assertNull(shadowOf(portal).nextStartedActivity)
        assertFalse(portal.isFinishing)
    }
}
