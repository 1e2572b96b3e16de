// Stand-in for Firebase Cloud Messaging, not the real library: no push service here.
// The registration token is made once per process; the service takes the push service's
// delivery as an Intent whose extras are the message ("from", "title", "body", "channelId",
// the rest its data) or, under "token", a new token.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val tokenValue = UUID.randomUUID().toString()

    /**
     * Never fails here, unlike the real token task.
     */
    val token: Task<String>
        get() = Tasks.forResult(tokenValue)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

class RemoteMessage(extras: Bundle) {
    class Notification(val title: String?, val body: String?, val channelId: String?)

    val from: String? = extras.getString("from")
    val notification: Notification? =
        if (extras.containsKey("title") || extras.containsKey("body"))
            Notification(extras.getString("title"), extras.getString("body"), extras.getString("channelId"))
        else null
    val data: Map<String, String> = extras.keySet()
        .filter { it !in listOf("from", "title", "body", "channelId") }
        .associateWith { extras.getString(it).orEmpty() }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras ?: Bundle()
        val token = extras.getString("token")
        // Called on the main thread here; the real service uses a worker thread.
        if (token != null) onNewToken(token) else onMessageReceived(RemoteMessage(extras))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
