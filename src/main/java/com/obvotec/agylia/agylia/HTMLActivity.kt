package com.obvotec.agylia.agylia

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Shows a web page: the "URL" extra is a web address or the path of a stored HTML file.
 */
class HTMLActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)

        // With no URL extra the page stays blank. A value starting with "/" is taken as a file
        // path and loaded as a file: URI.
        val url = intent.getStringExtra("URL") ?: return
        webView.loadUrl(if (url.startsWith("/")) File(url).toURI().toString() else url)
    }
}
