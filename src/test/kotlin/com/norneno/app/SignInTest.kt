/*
 * Checks the Google and Facebook sign-in paths started through "QJsIface". The test plays the
 * returning sign-in screen, then reads either the login URL the WebView loaded or the toast shown.
 * Each sign-in passes the page to return to, which arrives URL-encoded in "next".
 */
package com.norneno.app

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val activity = startMain().get()
    private val iface = shadowOf(activity.wv).getJavascriptInterface("QJsIface") as JsInterface

    /** Plays the sign-in screen that the last call started: it returns [data]. */
    private fun screenReturns(requestCode: Int, data: Intent?) {
        // Takes the last intent started for a result, checks its request code and feeds it back as
        // RESULT_OK with the given data. idle then lets the resulting work run.
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, screen.requestCode)
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun loaded() = shadowOf(activity.wv).lastLoadedUrl

    @Test
    fun googleSignInLoadsLoginPageOrTellsTheError() {
        iface.logInGoogle("/story/1?x=1")
        screenReturns(RC_GOOGLE_SIGN_IN, Intent().putExtra("serverAuthCode", "c/1"))
        // Both values are URL-encoded: "c/1" becomes "c%2F1", and "/story/1?x=1" becomes
        // "%2Fstory%2F1%3Fx%3D1".
        assertEquals("$SITE/user/login/google?code=c%2F1&next=%2Fstory%2F1%3Fx%3D1", loaded())

        iface.logInGoogle("")
        screenReturns(RC_GOOGLE_SIGN_IN, Intent().putExtra("serverAuthCode", "c2"))
        // An empty next leaves the next parameter out entirely.
        assertEquals("$SITE/user/login/google?code=c2", loaded())

        iface.logInGoogle("/x")
        // A statusCode with no auth code is shown as a toast that carries the number.
        screenReturns(RC_GOOGLE_SIGN_IN, Intent().putExtra("statusCode", 7))
        assertEquals("Google sign in error 7", ShadowToast.getTextOfLatestToast())

        iface.logInGoogle("/x")
        screenReturns(RC_GOOGLE_SIGN_IN, null)
        // Returning no data at all adds no second toast and loads nothing new.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("$SITE/user/login/google?code=c2", loaded())
    }

    @Test
    fun facebookLoginLoadsLoginPageWithEachCallsNext() {
        iface.logInFacebook("/a")
        // The request code belongs to the login library, so it is read from the started intent
        // rather than written out here.
        val code = shadowOf(activity).peekNextStartedActivityForResult().requestCode
        screenReturns(code, Intent().putExtra("token", "t1"))
        assertEquals("$SITE/user/login/facebook?fb_token=t1&next=%2Fa", loaded())

        iface.logInFacebook("/b")
        // Each call carries its own next, so the second login returns to "/b", not "/a".
        screenReturns(code, Intent().putExtra("token", "t2"))
        assertEquals("$SITE/user/login/facebook?fb_token=t2&next=%2Fb", loaded())

        iface.logInFacebook("/c")
        // An error shows a toast and leaves the loaded page as it was.
        screenReturns(code, Intent().putExtra("error", "denied"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Facebook login error: "))
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("denied"))
        assertEquals("$SITE/user/login/facebook?fb_token=t2&next=%2Fb", loaded())
    }
}
