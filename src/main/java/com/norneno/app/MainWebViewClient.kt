/*
 * Keeps links on the app's own host inside the WebView, sends other links to a native app, a
 * system handler or a custom tab, and injects values by script as pages load. Requests for
 * BASE_HOST or an empty host go to the activity's loadUrl unless they carry the Qtv-Android
 * header. The string overload routes links outward, trying launchNativeLink, then a custom tab,
 * then a plain VIEW intent. The class shares MainActivity's clearHistoryOnLoad flag and
 * fireBaseToken, and hands a lost renderer back to initWebView.
 */
package com.norneno.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.CookieSyncManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

class MainWebViewClient(private val activity: MainActivity): WebViewClient() {

    /**
     * Returning true tells the system the app handled the loss, so the app process is not killed
     * along with the renderer.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // didCrash exists only from API 26, so older versions take the crash branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) {
            Log.e("qtv", "System killed the WebView rendering process " +
                    "to reclaim memory. Recreating...")
        } else {
            Log.e("qtv", "The WebView rendering process crashed!")
        }

        // The URL is read before destroy because a destroyed view must not be used.
        val savedUrl = view.url
        view.destroy()

        activity.initWebView(null, savedUrl)

        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The flag is cleared first, so only the first load that finishes after it is set wipes
        // the back stack.
        if (activity.clearHistoryOnLoad) {
            activity.clearHistoryOnLoad = false
            view?.clearHistory()
        }
        CookieSyncManager.getInstance().sync()

        // The token is spliced into a JS string literal. The page must define Qtv.env and
        // notifFirebaseUpdate, or the script fails inside the page. Its result is ignored because
        // the callback is null.
        view?.evaluateJavascript("Qtv.env.firebaseToken='" + activity.fireBaseToken + "';notifFirebaseUpdate();", null)

    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // This runs on every navigation because window globals do not survive into a new document.
        view?.evaluateJavascript("window.QtvAndrVer=23100602;", null)

    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
    }

    // handling old api
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request != null && request.url != null) {
            if (request.url.host == BASE_HOST || request.url.host == "") {
                if (request.requestHeaders != null && request.requestHeaders.containsKey("Qtv-Android")) {
                    // requests marked with the app header go through the string overload
                    return shouldOverrideUrlLoading(view, request.url.toString())
                } else {
                    // trying to load the site
                    activity.loadUrl(request.url.toString())
                    return true
                }
            } else {
                // pass to the string overload, which handles external apps and custom tabs
                return shouldOverrideUrlLoading(view, request.url.toString())
            }
        } else {
            return false
        }
    }

    // handling old api
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        if (url == "") {
            return false
        } else {
            val intentUri = Uri.parse(url)
            // Returning false lets the WebView load same-site pages itself.
            if (intentUri.host == BASE_HOST || intentUri.host == "") {
                return false
            } else {
                // try launching a native app handler first
                if (launchNativeLink(activity, intentUri)) {
                    // don't do anything else if we found our handler
                    return true
                }
                // The android-app referrer tells the receiving app which package sent the link.
                val intentLink = Intent(Intent.ACTION_VIEW).setData(intentUri).putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.packageName))
                // The page cannot render non-web schemes, so they go to the system, and a missing
                // handler throws and is ignored.
                if (!url.startsWith("https:") && !url.startsWith("http:")) {
                    try {
                        activity.startActivity(intentLink)
                    }
                    catch (_: Exception) {

                    }
                    // non-web schemes are always treated as handled
                    return true
                } else {
                    // Web links open in a custom tab with the header colour, a title, a share
                    // action, no instant apps, an auto-hiding URL bar and slide animations.
                    val builder = CustomTabsIntent.Builder()

                    val colorSchemeParams = CustomTabColorSchemeParams.Builder()
                    colorSchemeParams.setToolbarColor(ContextCompat.getColor(activity, R.color.dark_header))
                    builder.setDefaultColorSchemeParams(colorSchemeParams.build())


                    builder.setShowTitle(true)
                    builder.setShareState(CustomTabsIntent.SHARE_STATE_ON)
                    builder.setInstantAppsEnabled(false)
                    builder.setUrlBarHidingEnabled(true)

                    builder.setStartAnimations(this.activity, R.anim.slide_in_right, R.anim.slide_out_left);
                    builder.setExitAnimations(this.activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);


                    try {
                        val customTabsIntent = builder.build()
                        // Because a package is pinned, launchUrl throws when that package is
                        // absent, and control drops to the plain VIEW intent below.
                        customTabsIntent.intent.setPackage("com.android.chrome")
                        customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.packageName))
                        customTabsIntent.launchUrl(this.activity, intentUri)

                        return true
                    } catch (e: Exception) {
                    }
                    // try an intent link
                    try {
                        activity.startActivity(intentLink)
                    } catch (ex: Exception) {
                    }
                    // This returns true even if both launches failed, so the WebView never loads
                    // an external page itself.
                    return true
                }
            }
        }
    }

    // opens the link only in a non-browser app that handles it
    private fun launchNativeLink(context: Context, uri: Uri?): Boolean {
        // FLAG_ACTIVITY_REQUIRE_NON_BROWSER exists only from API 30, so older versions report no
        // handler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        var result = false
        val intent = Intent(Intent.ACTION_VIEW, uri).putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.packageName)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
        )

        try {
            // With that flag, startActivity throws when only browsers can handle the URI, which
            // leaves result false.
            context.startActivity(intent)
            result = true
        } catch (ex: Exception) {
        }
        return result
    }
}
