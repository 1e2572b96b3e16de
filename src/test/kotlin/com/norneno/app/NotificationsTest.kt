/*
 * Checks the notification side, reached through the page's "QJsIface" interface and through the
 * messaging service. It covers channel setup and how often the permission is asked, the status
 * script the page receives and the settings intent. It also covers how pushed messages turn into
 * notifications. Permission requests are read from each activity's shadow. The "notif" preferences
 * hold last_check as a time in seconds.
 */
package com.norneno.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Robolectric's NotificationManager, whose shadow records the channels, groups and posted
     * notifications.
     */
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val prefs = app.getSharedPreferences("notif", 0)

    /**
     * The interface object that the activity registered on its WebView under the name "QJsIface".
     */
    private fun iface(activity: MainActivity) = shadowOf(activity.wv).getJavascriptInterface("QJsIface") as JsInterface

    @Test
    fun notifInitCreatesChannelsAndAsksAtMostOnceIn14Hours() {
        val first = startMain().get()
        iface(first).notifInit()
        // "own_quiz_cmt" sits in group "ngroup_own_cmt" while "cmt_reply" has no group, and six
        // groups exist in total.
        assertEquals("ngroup_own_cmt", nm.getNotificationChannel("own_quiz_cmt").group)
        assertNull(nm.getNotificationChannel("cmt_reply").group)
        assertNotNull(nm.getNotificationChannel(app.getString(R.string.notif_channel_default_id)))
        assertEquals(6, nm.notificationChannelGroups.size)
        assertEquals(POST_NOTIFICATIONS, shadowOf(first).lastRequestedPermission.requestedPermissions.single())

        // Sets last_check 15 hours back, past the 14-hour window. A repeat notifInit on the same
        // activity must leave the value untouched. A new activity then asks again, and the
        // activity after it, now inside the window, does not.
        val longAgo = System.currentTimeMillis() / 1000 - 15 * 3600
        prefs.edit().putLong("last_check", longAgo).commit()
        iface(first).notifInit()
        assertEquals(longAgo, prefs.getLong("last_check", 0))

        val second = startMain().get()
        iface(second).notifInit()
        assertNotNull(shadowOf(second).lastRequestedPermission)
        val third = startMain().get()
        iface(third).notifInit()
        assertNull(shadowOf(third).lastRequestedPermission)
    }

    @Test
    fun pageLearnsPermissionAsksAndOpensSettings() {
        val activity = startMain().get()
        iface(activity).checkNotifPerm()
        assertEquals("Qtv.andr.notifStatus(0)", shadowOf(activity.wv).lastEvaluatedJavascript)
        iface(activity).reqNotifPerm()
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        iface(activity).checkNotifPerm()
        assertEquals("Qtv.andr.notifStatus(1)", shadowOf(activity.wv).lastEvaluatedJavascript)

        iface(activity).openNotifSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    /**
     * Runs the messaging service once with the message as its start intent, then returns the one
     * notification posted.
     */
    private fun deliver(message: Intent): Notification {
        Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create().startCommand(0, 1)
        return shadowOf(nm).allNotifications.single()
    }

    @Test
    fun pushMessagesAreShownAndTheTokenReachesThePage() {
        val shown = deliver(Intent().putExtra("from", "site").putExtra("title", "New reply")
            .putExtra("body", "Hi").putExtra("channelId", "cmt_reply"))
        assertEquals("cmt_reply", shown.channelId)
        assertEquals("New reply", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TEXT))
        // A message with no channelId is expected on the default channel named in the app's
        // resources.
        assertEquals(app.getString(R.string.notif_channel_default_id), deliver(Intent().putExtra("body", "x")).channelId)

        val activity = startMain().get()
        // A finished page load must hand the messaging token to the page and then call
        // notifFirebaseUpdate.
        shadowOf(activity.wv).webViewClient.onPageFinished(activity.wv, "$SITE/")
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals("Qtv.env.firebaseToken='$token';notifFirebaseUpdate();", shadowOf(activity.wv).lastEvaluatedJavascript)
    }
}
