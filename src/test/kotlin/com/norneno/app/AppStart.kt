package com.norneno.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does (`mvn test -Dtest=AppStart`) and prints what it loaded. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // startMain installs Play services first; without them MainActivity loads nothing.
        val wv = startMain().get().wv
        println("Loaded ${shadowOf(wv).lastLoadedUrl} with headers ${shadowOf(wv).lastAdditionalHttpHeaders}")
    }
}
