/*
 * Hosts a second full-screen WebView that opens an incoming VIEW intent's URL, or else the home
 * page, and closes when its page closes the window. onCreate must set chromeClient before
 * initWebView, because initWebView reads it. Back walks the WebView's history before leaving the
 * activity, and later VIEW intents load into the same view.
 */
package com.norneno.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.MobileAds

class WindowActivity : AppCompatActivity() {
    private lateinit var wv: WebView
    private lateinit var chromeClient: WebChromeClient

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (wv.canGoBack()) {
            wv.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // This is opaque dark grey in ARGB. The literal is too large for Int, so Kotlin types it
        // as Long, and toInt() keeps the bit pattern.
        this.window.statusBarColor = 0xFF222222.toInt()
        chromeClient = WindowWebChromeClient(this)

        this.initWebView(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handle a new intent being opened
        val checkLoad = this.checkIntentLoadUri(intent)
        if (checkLoad != "") {
            this.wv.loadUrl(checkLoad)
        }
    }

    /**
     * Any non-VIEW intent gives an empty string, which callers treat as nothing to load.
     */
    private fun checkIntentLoadUri(intent: Intent): String {
        return if (Intent.ACTION_VIEW == intent.action) {
            val urlString = intent.data.toString()
            Log.w(TAG, "got view $urlString")
            urlString
        } else {
            ""
        }
    }


    fun initWebView(savedInstanceState: Bundle?) {
        // Each call builds a fresh WebView and makes it the content view.
        wv = WebView(this);
        this.setContentView(wv);
        wv.webViewClient = WindowWebViewClient(this);

        wv.webChromeClient = this.chromeClient;

        wv.overScrollMode = WebView.OVER_SCROLL_NEVER;

        val ws: WebSettings = wv.settings
        ws.javaScriptEnabled = true
        // Page script may open windows without a user gesture.
        ws.javaScriptCanOpenWindowsAutomatically = true
        ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        ws.domStorageEnabled = true
        ws.mediaPlaybackRequiresUserGesture = false
        ws.setSupportZoom(false)
        ws.textZoom = 100
        ws.useWideViewPort = false
        ws.displayZoomControls = false
        ws.databaseEnabled = true
        ws.setDatabasePath(applicationContext.getDir("database", Context.MODE_PRIVATE).path)

        // drop the WebView marker from the user agent and append the app version
        ws.userAgentString = ws.userAgentString.replace("; wv", "") + " NornenoAndr/23100602";

        val cm: CookieManager = CookieManager.getInstance()
        // Pages in this view may set and read cookies for other sites, and the view is then
        // registered with the ads SDK.
        cm.setAcceptThirdPartyCookies(wv, true);

        MobileAds.registerWebView(wv)

        // load the VIEW intent's URL, or the home page
        var loadUri: String = checkIntentLoadUri(intent)
        if (loadUri == "") {
            loadUri = "$BASE_URI/"
        }
        wv.loadUrl(loadUri)
    }


    companion object {
        private const val TAG = "QTV/WA"
    }
}
