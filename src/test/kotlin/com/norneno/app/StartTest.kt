/*
 * Checks start-up from the launcher intent. With Play services present, the activity registers the
 * JavaScript interface, adds the user-agent suffix and loads the site's home with the app header.
 * activityVisible follows resume and pause. Without Play services a dialog shows and nothing
 * loads.
 */
package com.norneno.app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherLoadsHomeWithAppHeader() {
        val controller = startMain()
        val wv = controller.get().wv
        val shadow = shadowOf(wv)
        assertNotNull(shadow.getJavascriptInterface("QJsIface"))
        assertTrue(wv.settings.userAgentString.endsWith(" NornenoAndr/23100602"))
        assertEquals("https://www.storysite.example/", shadow.lastLoadedUrl)
        assertEquals(mapOf("Qtv-Android" to "23100602"), shadow.lastAdditionalHttpHeaders)
        // 1 while resumed, and 0 after pause.
        assertEquals(1, controller.get().activityVisible)
        assertEquals(0, controller.pause().get().activityVisible)
    }

    @Test
    fun withoutPlayServicesShowsDialogAndLoadsNothing() {
        // Built directly rather than through startMain, so Play services are never installed.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Google Play services not available",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(shadowOf(activity.wv).lastLoadedUrl)
    }
}
