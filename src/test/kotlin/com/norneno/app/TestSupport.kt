package com.norneno.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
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
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}
