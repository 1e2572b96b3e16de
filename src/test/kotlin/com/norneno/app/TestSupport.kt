package com.norneno.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.CookieSyncManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app get() = RuntimeEnvironment.getApplication()

fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

/** Plays the device's part: Play services installed. */
fun installPlayServices() =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun startMain(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
    installPlayServices()
    CookieSyncManager.createInstance(app) // on a device the WebView makes it; Robolectric's does not
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}
