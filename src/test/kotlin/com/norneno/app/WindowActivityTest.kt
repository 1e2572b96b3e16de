/*
 * Checks WindowActivity with Robolectric. It loads the link it was given, or the site home when it
 * has none, and loads a new intent's link in the same activity. It goes back through history and
 * rebuilds its WebView at the starting link after a renderer crash. It finishes when the page
 * closes the window.
 */
package com.norneno.app

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WindowActivityTest {
    /**
     * Reads the WebView from the content view's first child on each call, since a crash replaces
     * it.
     */
    private fun webView(activity: WindowActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test
    fun windowLoadsLinksGoesBackAndCloses() {
        val controller = Robolectric.buildActivity(WindowActivity::class.java, view("https://other.example/p")).setup()
        val activity = controller.get()
        assertEquals("https://other.example/p", shadowOf(webView(activity)).lastLoadedUrl)
        controller.newIntent(view("$SITE/q"))
        assertEquals("$SITE/q", shadowOf(webView(activity)).lastLoadedUrl)

        shadowOf(webView(activity)).pushEntryToHistory("https://other.example/p")
        shadowOf(webView(activity)).pushEntryToHistory("$SITE/q")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView(activity)).goBackInvocations)

        val old = webView(activity)
        assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, gone))
        assertNotSame(old, webView(activity))
        // The replacement is expected to load the link the activity was started with, not the
        // later "$SITE/q".
        assertEquals("https://other.example/p", shadowOf(webView(activity)).lastLoadedUrl)

        // A window close from the page must finish the activity.
        shadowOf(webView(activity)).webChromeClient.onCloseWindow(webView(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun windowWithoutLinkLoadsSiteHome() {
        val activity = Robolectric.buildActivity(WindowActivity::class.java).setup().get()
        assertEquals("$SITE/", shadowOf(webView(activity)).lastLoadedUrl)
    }
}
