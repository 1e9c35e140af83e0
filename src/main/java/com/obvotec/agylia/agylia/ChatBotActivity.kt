package com.obvotec.agylia.agylia

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * The chatbot of a "chatbot:" action URI: the page named by its "loc" query parameter, told who
 * the learner is (extras "uid" and "name") through the query parameters of the same names.
 */
class ChatBotActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_bot)
        // With no "loc" parameter the layout stays up with nothing loaded.
        val location = Uri.parse(intent.getStringExtra("uri")).getQueryParameter("loc") ?: return
        // The values are percent-encoded and appended after any query that loc already carries.
        val page = Uri.parse(location).buildUpon()
            .appendQueryParameter("uid", intent.getStringExtra("uid"))
            .appendQueryParameter("name", intent.getStringExtra("name"))
            .build()
        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(page.toString())
    }
}
