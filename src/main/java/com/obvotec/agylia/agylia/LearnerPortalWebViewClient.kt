package com.obvotec.agylia.agylia

import android.util.Base64
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class LearnerPortalWebViewClient(private val host:String?, private val activity: LearnerPortalActivity) : WebViewClient() {

    // the portal's window.close() leads here (see onPageFinished)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request?.url.toString().startsWith("ios://window.close")) {
            activity.finish()
            return true
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url:String?, isReload:Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    /**
     * The CSS is sent Base64-encoded and decoded with atob in the page, so its quotes and newlines
     * cannot break the JavaScript string literal.
     */
    override fun onPageFinished(view:WebView?, url:String?) {
        super.onPageFinished(view, url)

        val css = LearnerPortalActivity.loadAssetBytes(activity, "style.css")
        val cssToAppend = Base64.encodeToString(css, Base64.NO_WRAP)

        // Both localStorage values are written as JSON text; the host is wrapped in double quotes
        // inside the single-quoted JavaScript string.
        val script = ("console.log(window.location.href);"
            + "window.close = function() { location.href = 'ios://window.close'; };\n"
            + "window.localStorage['ngStorage-returnTo'] = '[\"app.private.cpd.list\",{}]'\n"
            + "window.localStorage['ngStorage-scope'] = '\"" + host + "\"';")

        activity.findViewById<WebView>(R.id.webview).evaluateJavascript(script, null)

        Log.i("LearnerPortalActivity", "Running script: " + script)

        activity.findViewById<WebView>(R.id.webview).evaluateJavascript("var parent = document.getElementsByTagName('head').item(0);"
            + "var style = document.createElement('style');"
            + "style.type = 'text/css';"
            + "style.innerHTML = window.atob('" + cssToAppend + "');"
            + "parent.appendChild(style)", null)
    }

}
