// Stand-in for the Facebook SDK's login, not the real library: no Facebook servers here.
// The login screen is started for a result with this stand-in's own request code.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        callbackManager?.callback = callback
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        internal const val REQUEST_CODE = 0xFB
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
