// Stand-in for Google Play services' availability check, not the real library: no Play services
// run here. The services count as available when their package is installed on the device.
package com.google.android.gms.common

import android.app.Activity
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleApiAvailability private constructor() {

    fun makeGooglePlayServicesAvailable(activity: Activity): Task<Void> =
        try {
            // Only checks installation; the real call also checks version and prompts repair.
            activity.packageManager.getPackageInfo(PACKAGE, 0)
            Tasks.forResult(null)
        } catch (e: PackageManager.NameNotFoundException) {
            Tasks.forException(e)
        }

    companion object {
        private const val PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
