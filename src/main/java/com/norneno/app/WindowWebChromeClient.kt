/*
 * Finishes the hosting WindowActivity when page script closes this WebView's window, such as
 * through window.close().
 */
package com.norneno.app

import android.webkit.WebChromeClient
import android.webkit.WebView

class WindowWebChromeClient(private val activity: WindowActivity): WebChromeClient() {
    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        activity.finish()
    }
}
