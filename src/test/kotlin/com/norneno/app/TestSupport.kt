/*
 * Shared helpers for the Robolectric tests: the site address, view intents, a renderer-gone
 * detail, and startMain. startMain installs Play services and creates the cookie sync manager
 * before it builds and resumes MainActivity and drains the main looper.
 */
package com.norneno.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.webkit.CookieSyncManager
import android.webkit.RenderProcessGoneDetail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val SITE = "https://www.storysite.example"

fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

/**
 * A crash report passed to onRenderProcessGone in the renderer tests.
 */
val gone = object : RenderProcessGoneDetail() {
    override fun didCrash() = true
    override fun rendererPriorityAtExit() = 0
}

val app get() = RuntimeEnvironment.getApplication()

fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

/** Plays the device's part: Play services installed. */
fun installPlayServices() =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

/**
 * Runs every task queued on the main looper, so posted work and dialogs finish before the
 * assertions.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun startMain(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
    installPlayServices()
    CookieSyncManager.createInstance(app) // on a device the WebView makes it; Robolectric's does not
    // setup runs create, start, post-create, resume and visible in order; idle then drains the
    // work they posted.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}
