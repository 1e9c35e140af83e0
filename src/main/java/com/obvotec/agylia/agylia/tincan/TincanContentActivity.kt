package com.obvotec.agylia.agylia.tincan

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import bridge.ContentFolder
import bridge.ContentLaunchSource
import app.download.FileUtils
import app.download.ZipExtractor
import app.webserver.AppWebServer
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.LrsConfig
import com.obvotec.agylia.agylia.R
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class TincanContentActivity : BaseActivity() {

    lateinit var webView: WebView
    lateinit var nonVideoLayout: RelativeLayout
    lateinit var videoLayout: RelativeLayout

    /**
     * Set once in onCreate from realmStore; every later use dereferences it with !!, so an unknown
     * ITEMID makes those uses throw.
     */
    var item : CatalogueItem? = null
        private set

    /**
     * Assigned only when LAUNCH_MODE is "online"; read only by the not-downloaded branch of
     * launchContent.
     */
    private var startUrl = ""

    /**
     * Assigned in both branches of launchContent; onDestroy reads it, so launchContent must have
     * run before the activity is destroyed.
     */
    lateinit var server : AppWebServer

    /**
     * Holds this activity once onCreate runs, and is passed to JavascriptBridge as its Context.
     */
    private var activity : TincanContentActivity? = null

    private var launchMessage : String = ""

    companion object

    /**
     * Stops the server when the Timer fires, on the Timer's own thread rather than the main
     * thread.
     */
    class ServerShutdownTask(private val server: AppWebServer) : TimerTask() {
        override fun run() {
            server.stop()
        }
    }

    /**
     * Starts the local server and loads the item's start URL; webView and item must already be
     * set, which onCreate does before calling this.
     */
    private fun launchContent() {
        val lrsConfig: LrsConfig = getAgyliaApplication().getSignInResponse().lrsConfig

        val url : String
        // The bridge folder is given to the server as a second root in the downloaded branch, for
        // every item type.
        val bridgePath = filesDir.absolutePath + "/bridge/"
        val bridgeFolder = File(bridgePath)

        if (item!!.isDownloaded(baseContext)) {
            // packaged types start at their launch path in the content folder
            var contentPath: String? = "content/" + item!!.launchPath
            val basePath = item!!.getContentPath(this)
            val baseFolder = File(basePath)
            // The fixed port must match the 4444 written into the URLs built below.
            server = AppWebServer(this, "127.0.0.1", 4444, baseFolder, bridgeFolder)
            try {
                Log.d("SERVER", server.listeningPort.toString())
                // isAlive prevents a second start; an IOException from start is only printed, and
                // the page load below still goes ahead.
                if (!server.isAlive) {
                    server.start()
                }
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
            if (item!!.type == CatalogueItem.Companion.getVideoType() || (item!!.type == CatalogueItem.Companion.getResourceType() && item!!.subType == "Video" ))
            {
                val contentFolder = ContentFolder(item!!.getContentPath(this))
                if (item!!.isDownloaded(baseContext)) {
                    contentPath = "content/" + item!!.launchPath
                }
            } else if (item!!.type == CatalogueItem.Companion.getBridgeType()) {
                // Supplies the launchFile and launchQuery that are appended to the player path
                // below.
                val launchInfo = ContentLaunchSource(item!!.getContentPath(this))

                val bridgeSource = File(filesDir.absolutePath + "/bridge.zip")
                // the bridge player ships with the app
                if (!bridgeSource.exists()) {
                    assets.open("bridge.zip").use { input -> bridgeSource.outputStream().use { input.copyTo(it) } }
                }
                // Re-extracts when the folder is missing, is not a directory, or is older than the
                // zip, for example after bridge.zip has been copied again with a newer timestamp.
                if (!bridgeFolder.exists() ||
                    !bridgeFolder.isDirectory ||
                    bridgeFolder.lastModified() < bridgeSource.lastModified()) {

                    // Just nuke it to force a re-extract
                    if (bridgeFolder.exists()) {
                        FileUtils.INSTANCE.deleteRecursively(bridgeFolder)
                    }
                    try {
                        ZipExtractor.INSTANCE.unzip(bridgeSource.canonicalPath, bridgeFolder.canonicalPath)
                        // Stamping the folder with the current time keeps it newer than the zip,
                        // so later launches skip extraction until the zip is replaced.
                        bridgeFolder.setLastModified(Date().time)
                    } catch (ex: IOException) {
                        Log.e("TincanContentActivity", "onStart: Unable to extract bridge", ex)
                    }
                }

                // Loads the player page from the bridge folder and points it at the item's
                // content; with launchFile "a.html" and launchQuery "?x=1", the value becomes
                // launch_path=../content/a.html?x=1.
                contentPath = "bridge/.orbit/bridge/index.html?launch_path=../content/"
                contentPath += launchInfo.launchFile + launchInfo.launchQuery
            }

            // buildUpon appends these parameters as encoded pairs after any query already in
            // contentPath; endpoint points back at this local server's tincan/ path.
            url = Uri.parse("http://127.0.0.1:4444/$contentPath")
                .buildUpon()
                .appendQueryParameter("endpoint", "http://127.0.0.1:4444/" + "tincan/")
                .appendQueryParameter("actor", lrsConfig.actor)
                .appendQueryParameter("activity_id", item!!.activityId)
                .appendQueryParameter("grouping", item!!.activityId)
                .appendQueryParameter("auth", "IGNORED")
                .toString()
        } else {
            // With null roots the server gets no content or bridge folder, and the page itself
            // comes from startUrl.
            server = AppWebServer(this, "127.0.0.1", 4444, null, null)
            try {
                Log.d("SERVER", server.listeningPort.toString())
                if (!server.isAlive) {
                    server.start()
                }
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }

            url = Uri.parse(startUrl)
                .buildUpon()
                .appendQueryParameter("endpoint", "http://127.0.0.1:4444/" + "tincan/")
                .appendQueryParameter("actor", lrsConfig.actor)
                .appendQueryParameter("activity_id", item!!.activityId)
                .appendQueryParameter("grouping", item!!.activityId)
                .appendQueryParameter("auth", "IGNORED")
                .toString()
        }

        Log.i("TincanContentActivity", "onStart: Launching: $url")
        webView.loadUrl(url)
    }

    /**
     * Defines a fake window.opener whose parent.postMessage calls Android.endContent, so content
     * that messages its opener marks the item completed.
     */
    fun openerScript(): String
    {
        return "\n\nwindow.opener = { parent: {} };\nwindow.opener.parent.postMessage = function() { Android.endContent(''); }\n"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tincan_content)

        webView = findViewById(R.id.browser_webview)
        nonVideoLayout = findViewById(R.id.non_video_layout)
        videoLayout = findViewById(R.id.video_layout)

        // The activity's theme must supply an action bar, or this !! throws.
        val actionBar = supportActionBar!!
        actionBar.setTitle(R.string.app_name)

        supportActionBar!!.show()

        activity = this

        val itemId = intent.getStringExtra("ITEMID")
        val launchMode = intent.getStringExtra("LAUNCH_MODE")

        // A missing ITEMID extra throws here.
        item = realmStore.getCatalogueItem(itemId!!)
        if (launchMode == "online") {
            startUrl = intent.getStringExtra("STARTURL")!!
        }

        webView.settings.javaScriptEnabled = true //Enables execution of JS scripts
        webView.settings.domStorageEnabled = true //Enable use of Web Storage API
        webView.settings.databaseEnabled = true
        webView.settings.saveFormData = false
        webView.settings.useWideViewPort = true //Fit page to screen on load of page
        webView.settings.loadWithOverviewMode = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.allowFileAccess = true

        webView.settings.allowUniversalAccessFromFileURLs = false

        webView.settings.domStorageEnabled = true //Enable use of Web Storage API
        // Allows an https page to load http resources, such as calls to the local server on
        // 127.0.0.1.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Registered under "Android" before any page loads, because openerScript calls
        // Android.endContent by that name.
        webView.addJavascriptInterface(JavascriptBridge(getAgyliaApplication(), activity!!, item!!), "Android")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request?.getUrl().toString().contains("mailto:")) { // check if content is mailto link
                    val intent = Intent(Intent.ACTION_SENDTO, request?.getUrl())
                    startActivity(intent)
                } else if (request?.getUrl().toString().contains("tel:")) { // check if content is tel link
                    val intent = Intent(Intent.ACTION_DIAL, request?.getUrl())
                    startActivity(intent)
                } else {
                    if (request?.getUrl().toString().contains("app://close")) {
                        onBackPressed()
                    }
                    // Default handle web based content
                    return super.shouldOverrideUrlLoading(view, request)
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Page callbacks can arrive after the activity is destroyed, so script injection
                // is skipped then.
                if (!isDestroyed) {
                    // route window.close() to app://close so the activity goes back
                    webView.evaluateJavascript("window.close = () => { window.location = 'app://close'; }", null)
                    // stub window.opener so its postMessage ends the content
                    webView.evaluateJavascript(openerScript(), null)
                }

            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.contains("mailto:")) { // check if content is mailto link
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    startActivity(intent)
                    return true
                } else if (url.contains("tel:")) { // check if content is tel link
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startActivity(intent)
                    return true
                } else if (url.contains("app://close")) {
                    // After going back, control reaches the default return at the end of the
                    // method.
                    onBackPressed()
                } else if (Uri.parse(url).host.let { it == "127.0.0.1" || it?.endsWith(".cmbackbone.net") == true }) {
                    // Default handle web based content
                    return super.shouldOverrideUrlLoading(view, url)
                } else { // Otherwise allow the OS to handle it
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    view.context.startActivity(intent)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        actionBar.setTitle(item!!.name)

        webView.webChromeClient = object : WebChromeClient() {
            // for full screen video
            override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
                nonVideoLayout.visibility = View.INVISIBLE

                videoLayout.addView(view, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))

                videoLayout.visibility = View.VISIBLE
            }

            override fun onHideCustomView() {
                // Reverses onShowCustomView: hides the container, drops the full-screen view and
                // shows the normal layout again.
                videoLayout.visibility = View.INVISIBLE

                // remove from the video container
                videoLayout.removeAllViews()

                // show back the normal layout
                nonVideoLayout.visibility = View.VISIBLE
            }

            // Puts the item name back every time a page reports a title, so page titles never stay
            // in the action bar.
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                if (!isDestroyed) {
                    actionBar.setTitle(item!!.name)
                }
            }
        }

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        launchContent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Blanking the page stops the content's scripts and media before the server goes away.
        webView.loadUrl("about:blank")

        val shutdownTask = ServerShutdownTask(server) // Contains the method to stop the HTTP server
        // Stops the server 500 ms later on a non-daemon timer thread named ClearDown.
        Timer("ClearDown", false).schedule(shutdownTask, 500)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the WebView's own history, which is saved in onSaveInstanceState.
        webView.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * The up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    class JavascriptBridge(private val application: AgyliaApplication, private val mContext: Context, private var item: CatalogueItem) {
        @JavascriptInterface
        fun endContent(toast: String) {
            // The private runOnUiThread below runs through a Handler on the main looper; the toast
            // argument is not used.
            Handler(Looper.getMainLooper()).post { runOnUiThread(this) }
        }

        /**
         * Marks the bridge's catalogue item completed through the application passed in at
         * construction.
         */
        private fun runOnUiThread(bridge: JavascriptBridge) {
            Log.d("UI thread", "I am the UI thread")
            // We have finished
            bridge.item.markCompleted(bridge.application)
        }
    }
}
