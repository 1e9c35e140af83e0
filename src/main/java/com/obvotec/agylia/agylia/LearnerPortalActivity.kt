/*
 * Opens the learner portal in a WebView already signed in, using a single sign-on URL built from
 * the stored user name and an expiry five minutes ahead in UTC. The payload is Base64-encoded and
 * signed with HMAC-SHA256 using the scope's apiKey, and the URL carries both. For uploads,
 * onShowFileChooser stores the page's callback, openFileChooser launches the system picker, and
 * onActivityResult delivers the chosen URIs and clears the callback. The chrome client also sends
 * new windows to an external app, and LearnerPortalWebViewClient handles page loads and closing.
 */
package com.obvotec.agylia.agylia

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import util.HexUtils
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class LearnerPortalActivity : BaseActivity() {
    lateinit var webView:WebView
    private var location: String? = null
    private var defaultText = ""
    private var filePathCallback:ValueCallback<Array<Uri>>?=null
    private var fileChooserRequestCode = 1001
    /**
     * Returns the MAC as lowercase hex, or an empty string if any step throws.
     */
    private fun hmacSha256Hex(str:String, secret:String):String {
        try {
            val sha256_HMAC = Mac.getInstance("HmacSHA256")
            val secret_key = SecretKeySpec(secret.toByteArray(Charset.forName("UTF-8")), "HmacSHA256")
            sha256_HMAC.init(secret_key)

            val hash = HexUtils.bytesToHex(sha256_HMAC.doFinal(str.toByteArray(Charset.forName("UTF-8"))))

            return hash.toLowerCase()

        }catch (e:Exception) {
            println("Error")

            return "";
        }
    }

    /**
     * Takes the current time plus five minutes and formats it in UTC. Date.setMinutes rolls past
     * 59 into the next hour, so at 10:58:00 it calls setMinutes(63) and the result ends in
     * "T11:03:00Z".
     */
    val expiryTimestamp:String
        get() {
            val tz = TimeZone.getTimeZone("UTC")
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset
            df.timeZone = tz

            val expiry = Date()
            expiry.setMinutes(expiry.getMinutes() + 5)

            return df.format(expiry)
        }

    /**
     * NO_WRAP keeps the output on a single line, with no line breaks inside the URL.
     */
    private fun base64Encode(str:String):String {
        val data = str.toByteArray(Charsets.UTF_8)

        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * Accepts any MIME type; the result comes back to onActivityResult under
     * fileChooserRequestCode.
     */
    private fun openFileChooser() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"

        startActivityForResult(i, fileChooserRequestCode)
    }

    /**
     * Answers the stored callback once and then clears it, because WebView raises
     * onShowFileChooser again only after the previous callback has been used. A cancelled result,
     * or one for another request code, delivers null.
     */
    override fun onActivityResult(requestCode: Int, resultCode:Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var results: Array<Uri> = arrayOf()

        if (requestCode == fileChooserRequestCode && resultCode == RESULT_OK && data != null) {
            val dataString = data.dataString
            val clipData = data.clipData

            // Multiple selections arrive as clipData; if a dataString is also present, its single
            // URI replaces that list.
            if (clipData != null) {
                for (i in 0 until clipData.getItemCount()) {
                    val item = clipData.getItemAt(i)
                    val uri = item.uri
                    results = results.plus(uri)
                }
            }

            if (dataString != null) {
                val url_ = Uri.parse(dataString)
                results = arrayOf(url_)
            }

            filePathCallback!!.onReceiveValue(results)
        } else {
            filePathCallback!!.onReceiveValue(null)
        }
        filePathCallback = null
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learner_portal)

        // Computed once per launch, so the signed token expires five minutes after the activity is
        // created.
        val expiryTimestamp = this.expiryTimestamp

        val scope = (getApplication() as AgyliaApplication).loadScope()
        val apiKey = scope?.apiKey
        val host = (getApplication() as AgyliaApplication).loadScope()?.host
        val user = (getApplication() as AgyliaApplication).userProfileService.userFromRealm.userName

        // Example: user "user1" gives "user=user1&exp=" followed by the expiry; this text is then
        // Base64-encoded and signed.
        val payload = "user=" + user + "&exp=" + expiryTimestamp

        val bundle = this.getIntent().getExtras()
        location = bundle?.get("loc") as String?
        var url:String = ""

        try {
            // The signature covers the Base64 text, not the raw payload; with no apiKey the hash
            // segment stays empty.
            val ssoPayload = base64Encode(payload)
            var hash = ""

            if (apiKey != null) {
                hash = hmacSha256Hex(ssoPayload, apiKey)
            }

            url = location + "/#/access/sso/callback/hash/" + hash + "?sso="  + ssoPayload

            // The full URL carries the signed SSO token, so only the location is logged
            Log.i("LearnerPortalActivity", "Loading URL: " + location)
            webView = findViewById(R.id.webview)
            val settings = webView.getSettings()

            // Clears cookies left from an earlier session before the SSO URL loads.
            CookieManager.getInstance().removeAllCookies(null)
            webView.getSettings().apply {
                javaScriptEnabled = true

                domStorageEnabled = true
                databaseEnabled = true
                saveFormData = false
                useWideViewPort = true
                loadWithOverviewMode = true
                builtInZoomControls = true
                displayZoomControls = false
                allowFileAccess = true
                allowUniversalAccessFromFileURLs = true
                setSupportMultipleWindows(true)
            }

            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            webView.webChromeClient = object : WebChromeClient() {

                // Opens the tapped link in an external app through ACTION_VIEW and returns false,
                // so no new WebView window is created.
                override fun onCreateWindow(view: WebView, isDialog: Boolean,isUserGesture: Boolean, resultMsg: Message):Boolean {
                    var result = view.hitTestResult
                    // A window opened by script, not from a tapped link, has no link to open
                    var data = result.extra ?: return false

                    var context = view.context
                    var browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                    context.startActivity(browserIntent)

                    return false
                }

                override fun onReceivedTitle(view:WebView?, title:String?) {
                    super.onReceivedTitle(view, title)

                }

                // Returning true means this activity must answer the callback, which
                // onActivityResult does.
                override fun onShowFileChooser(webView:WebView?, filePathCallback:ValueCallback<Array<Uri>>?,fileChooserParams:FileChooserParams?):Boolean {
                    setFilePathCallback(filePathCallback)
                    openFileChooser()
                    return true
                }
            }

            // host is passed on so that onPageFinished can write it into the portal's
            // localStorage.
            webView.webViewClient = LearnerPortalWebViewClient(host, this)

            webView.loadUrl("https://" +url)

            // enable Web Content Debugging in a debuggable build only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true)
            }

        } catch ( e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    public fun setFilePathCallback(filePathCallback: ValueCallback<Array<Uri>>?) {
        this.filePathCallback = filePathCallback
    }

    companion object {

        /**
         * Reads the whole asset in one read, sized by available(), and returns null if an
         * IllegalStateException is raised.
         */
        fun loadAssetBytes(activity: LearnerPortalActivity, file:String):ByteArray? {
            try {
                val `is` = activity.getAssets().open(file)
                val buffer = ByteArray(`is`.available())

                `is`.read(buffer)
                `is`.close()

                return buffer
            } catch (ex: IllegalStateException) {
                Log.w("LearnerPortalActivity", "Unable to read assets", ex)
            }
            return null
        }
    }

}
