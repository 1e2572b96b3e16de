/*
 * Drives MainActivity through Robolectric shadows to check where navigation ends up. It covers
 * which URL each starting or new intent loads, and which links the WebViewClient keeps or hands to
 * other apps. It also covers how Back walks history before finishing, and that a dead renderer
 * yields a fresh WebView at the same URL. The last checks are which origins get media permissions,
 * and that JavaScript alerts and confirms always answer the page. Each test starts its own
 * activity with startMain and reads the results from the shadow's last loaded URL, headers,
 * evaluated script and started activities.
 */
package com.norneno.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private fun loaded(activity: MainActivity) = shadowOf(activity.wv).lastLoadedUrl

    /**
     * A main-frame GET with a user gesture in which only the URL and the request headers vary. The
     * headers let a test mimic a load that already carries the app header.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun intentsLoadTheirPages() {
        // A link into the site opens as given, while a link elsewhere falls back to the site's
        // home "$SITE/".
        assertEquals("$SITE/story/1", loaded(startMain(view("$SITE/story/1")).get()))
        assertEquals("$SITE/", loaded(startMain(view("https://other.example/x")).get()))
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a b&c")
        // The shared text is form-encoded into the query, so "a b&c" becomes "a+b%26c". With no
        // EXTRA_TEXT the parameter is left empty.
        assertEquals("$SITE/share?text=a+b%26c", loaded(startMain(send).get()))
        assertEquals("$SITE/share?text=", loaded(startMain(Intent(Intent.ACTION_SEND).setType("text/plain")).get()))

        // A "FBNOTIF" intent carries the page to open in its "uri" extra.
        val controller = startMain(Intent("FBNOTIF").putExtra("uri", "$SITE/notif/3"))
        val activity = controller.get()
        assertEquals("$SITE/notif/3", loaded(activity))
        // A chat link reaching the running activity is expected to become script for chat 12
        // (taken from "#ch12") instead of a new load. The last loaded URL therefore stays the
        // notification page.
        controller.newIntent(view("$SITE/chat#ch12"))
        assertEquals("chat_open();chat_win_activate(12,true);", shadowOf(activity.wv).lastEvaluatedJavascript)
        assertEquals("$SITE/notif/3", loaded(activity))
        controller.newIntent(view("$SITE/story/2"))
        assertEquals("$SITE/story/2", loaded(activity))
    }

    @Test
    fun siteLinksStayInTheWebViewOthersLeaveIt() {
        val activity = startMain().get()
        val wv = activity.wv
        val client = shadowOf(wv).webViewClient
        // A site link over plain http is expected to be intercepted and loaded again as https,
        // with the app header added.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("http://www.storysite.example/s/2")))
        assertEquals("$SITE/s/2", loaded(activity))
        assertEquals(mapOf("Qtv-Android" to "23100602"), shadowOf(wv).lastAdditionalHttpHeaders)
        // A request that already carries the header is left to the WebView (false), so the load
        // made just above is not intercepted a second time.
        assertFalse(client.shouldOverrideUrlLoading(wv, request("$SITE/s/3", mapOf("Qtv-Android" to "23100602"))))

        // A non-web scheme such as mailto is handed to another app as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("mailto:a@b.example")))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "mailto:a@b.example", mail.action to mail.dataString)

        // Android leaves browsers (the app's own link window too) out of a native-app launch;
        // Robolectric does not, so here the window is off and Chrome takes only plain links.
        app.packageManager.setComponentEnabledSetting(ComponentName(app, WindowActivity::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        // Registers a browser activity that accepts https VIEW intents in the default category.
        val chrome = ComponentName("com.android.chrome", "com.android.chrome.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(chrome)
        shadowOf(app.packageManager).addIntentFilterForActivity(chrome, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // With checkActivities on, starting an intent that no activity resolves throws. The next
        // start therefore proves that a matching activity was found.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://other.example/x")))
        val tab = shadowOf(activity).nextStartedActivity
        // An outside link is expected to go to that browser, named by package.
        assertEquals("com.android.chrome" to "https://other.example/x", tab.`package` to tab.dataString)
    }

    @Test
    fun backGoesThroughHistoryThenHomeOnceAfterRestore() {
        val controller = startMain()
        // Two history entries make canGoBack true, so Back calls goBack once instead of finishing.
        shadowOf(controller.get().wv).pushEntryToHistory("$SITE/")
        shadowOf(controller.get().wv).pushEntryToHistory("$SITE/a")
        controller.get().onBackPressed()
        assertEquals(1, shadowOf(controller.get().wv).goBackInvocations)

        // A path starting with "/" is resolved against SITE.
        controller.get().loadUrl("/b")
        // Recreating the activity must restore it at the last loaded URL, "$SITE/b".
        controller.recreate()
        idle()
        val activity = controller.get()
        assertEquals("$SITE/b", loaded(activity))
        shadowOf(activity.wv).pushEntryToHistory("$SITE/b")
        // After a restore, the first Back with only one history entry is expected to load the home
        // page rather than finish. Once that home page reports onPageFinished, the next Back
        // finishes the activity.
        activity.onBackPressed()
        assertEquals("$SITE/", loaded(activity))
        shadowOf(activity.wv).pushEntryToHistory("$SITE/")
        shadowOf(activity.wv).webViewClient.onPageFinished(activity.wv, "$SITE/")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun goneRendererGivesNewWebViewAtSameUrl() {
        val activity = startMain().get()
        activity.loadUrl("/c")
        val old = activity.wv
        // Returning true tells the WebView that the crash was handled. The activity must now hold
        // a different WebView that has loaded "$SITE/c" again.
        assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, gone))
        assertNotSame(old, activity.wv)
        assertEquals("$SITE/c", loaded(activity))
    }

    @Test
    fun onlySiteHttpsPagesGetPermissions() {
        val chrome = shadowOf(startMain().get().wv).webChromeClient
        // Sends a camera request from the given origin and reports whether grant was called; deny
        // leaves the result false.
        fun ask(origin: String): Boolean {
            var granted = false
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { granted = true }
                override fun deny() {}
            })
            return granted
        }
        assertTrue(ask("$SITE/"))
        // Plain http on the site and https elsewhere are both refused; only the site over https is
        // granted.
        assertFalse(ask("http://www.storysite.example/"))
        assertFalse(ask("https://other.example/"))
    }

    @Test
    fun alertAndConfirmAnswerThePage() {
        val activity = startMain().get()
        val chrome = shadowOf(activity.wv).webChromeClient
        // Idles the looper so the dialog shows, presses the button, then idles again so the
        // button's handler runs.
        fun click(button: Int) {
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        var confirmed = false
        // The receiver runs once the page is answered, and OK on an alert must confirm it.
        chrome.onJsAlert(activity.wv, SITE, "hi", JsResult { confirmed = it.result })
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(confirmed)
        // On a confirm, the negative button must cancel the result, and this receiver fails the
        // test if the result is confirmed instead.
        val confirm = JsResult { fail("confirmed") }
        chrome.onJsConfirm(activity.wv, SITE, "sure?", confirm)
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())

        // Back or a tap outside answers the page too.
        for (show in listOf(chrome::onJsAlert, chrome::onJsConfirm)) {
            // Cancelling the dialog must cancel the JsResult for both the alert and the confirm,
            // so the page is never left waiting.
            val dismissed = JsResult { fail("confirmed") }
            show(activity.wv, SITE, "sure?", dismissed)
            idle()
            ShadowDialog.getLatestDialog().cancel()
            idle()
            assertTrue(shadowOf(dismissed).wasCancelled())
        }
    }
}
