package com.norneno.app

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

class WindowWebViewClient(private val activity: WindowActivity): WebViewClient() {

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // the dead view is replaced by a new one, as MainWebViewClient does
        view.destroy()
        activity.initWebView(null)
        // Returning true tells WebView the crash was handled, so the app process is not killed.
        return true
    }
}
