/*
 * Hosts a forum page in a WebView and answers its single sign-on handshake inside the app. The
 * arguments give a uri, whose loc query parameter is the page to open, and a shared secret. When
 * the page navigates to a URL carrying sso and sig, the client checks sig as an HMAC-SHA256 of sso
 * under the secret. It then reads nonce and return_sso_url from the decoded sso and loads
 * return_sso_url with a new payload of the signed-in user's details and its own signature.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import app.download.AppLogger
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.google.android.gms.common.util.Hex
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ForumFragment : Fragment() {
    /**
     * The page to open, taken from the loc query parameter; onViewCreated needs it to be non-null.
     */
    private var location: String? = null
    var secret: String? = null
        private set

    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(arguments != null) {
            val url = Uri.parse(arguments!!.getString("uri"))
            location = url.getQueryParameter("loc")
            secret = arguments!!.getString("secret")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.fragment_forum, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById<WebView>(ResourceIds.webview)

        webView.webViewClient = SsoWebViewClient()

        webView.loadUrl(location!!)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents follows the app's debuggable flag.
            WebView.setWebContentsDebuggingEnabled((requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
    }

    private inner class SsoWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            if(uri != null) {
                // Only URLs carrying both sso and sig are handled here. Every other navigation
                // returns false, and the WebView loads it normally.
                if(uri.queryParameterNames.contains("sso") && uri.queryParameterNames.contains("sig")) {
                    val regUrl = uri.path
                    val sso = uri.getQueryParameter("sso")
                    val sig = uri.getQueryParameter("sig")
                    webView.loadUrl(buildSsoRedirectUrl(regUrl, sso, sig)!!)
                    // the signed answer replaces the handshake page
                    return true
                }
            }

            return false
        }

        private fun buildSsoRedirectUrl(
            successUrl: String?,
            sso: String?,
            requestSig: String?
        ): String? {
            val sig = hmacSha256Hex(sso)
            // A signature mismatch is logged and yields an empty URL.
            if (!sig.equals(requestSig)) {
                AppLogger.getInstance().logEvent("FORUMFRAGMENT", "Hash did not match forum sig", "")
                return ""
            }

            // The sso value is Base64 text of a query string. Whitespace and control characters
            // are trimmed before decoding, and a leading ? lets Uri.parse read the result, so
            // nonce=n1&return_sso_url=u becomes ?nonce=n1&return_sso_url=u.
            val query = "?" + String(Base64.decode(sso!!.trim { it <= ' ' }, Base64.DEFAULT))
            val queryUri: Uri = Uri.parse(query)
            val nonce = queryUri.getQueryParameter("nonce")
            val returnSsoUri = queryUri.getQueryParameter("return_sso_url")
            // The user fields come from the application's userProfile, which must be set. The
            // username fills both name and userid.
            val payload =
                "nonce=" + nonce + "&external_id=" + (activity!!.application as AgyliaApplication).userProfile!!.ref +
                        "&name=" + (activity!!.application as AgyliaApplication).userProfile!!.username +
                        "&userid=" + (activity!!.application as AgyliaApplication).userProfile!!.username +
                        "&email=" + (activity!!.application as AgyliaApplication).userProfile!!.email
            try {
                // NO_WRAP keeps the Base64 text on one line so it can sit in the query.
                val encodedPayload = Base64.encodeToString(
                    payload.toByteArray(charset("UTF-8")),
                    Base64.NO_WRAP
                )
                val signedPayload = hmacSha256Hex(encodedPayload)
                return "$returnSsoUri?sso=$encodedPayload&sig=$signedPayload"
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            return ""
        }

        private fun hmacSha256Hex(message: String?): String {
            try {
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(
                    SecretKeySpec(
                        secret!!.toByteArray(Charset.forName("UTF-8")),
                        "HmacSHA256"
                    )
                )
                val hash = mac.doFinal(message!!.toByteArray(Charset.forName("UTF-8")))
                // A 32-byte digest becomes 64 lowercase hex characters, the form compared against
                // the incoming sig. Any failure returns an empty string.
                return Hex.bytesToStringUppercase(hash).toLowerCase()
            } catch (e: Exception) {
                System.out.println("Error")
            }
            return ""
        }
    }

    companion object ForumCompanion {

    }
}
