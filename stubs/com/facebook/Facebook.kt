// Stand-in for the Facebook SDK's core, not the real library: no Facebook servers here.
// CallbackManager takes the login screen's result (request code of LoginManager): a "token"
// in the data is a success, an "error" message an error, and no data a cancel.
package com.facebook

import android.content.Intent
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

object FacebookSdk {
    /**
     * Does nothing here, unlike the SDK, which initializes itself.
     */
    @JvmStatic
    fun fullyInitialize() {
    }
}

class AccessToken(val token: String)

open class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

class CallbackManager private constructor() {
    internal var callback: FacebookCallback<LoginResult>? = null

    object Factory {
        @JvmStatic
        fun create() = CallbackManager()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callback
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) return false
        val token = data?.getStringExtra("token")
        val error = data?.getStringExtra("error")
        when {
            token != null -> callback.onSuccess(LoginResult(AccessToken(token)))
            error != null -> callback.onError(FacebookException(error))
            else -> callback.onCancel()
        }
        return true
    }
}
