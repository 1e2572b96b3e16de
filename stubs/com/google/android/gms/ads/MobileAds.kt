// Stand-in for the mobile ads SDK, not the real library: there is no ad server here, so a
// registered WebView gets nothing more.
package com.google.android.gms.ads

import android.webkit.WebView

object MobileAds {
    @JvmStatic
    fun registerWebView(webView: WebView) {
    }
}
