// Stand-in for the Google sign-in service, not the real library: no Google servers here.
// The sign-in screen is an Intent that carries the requested client id; its result data
// decides: a server auth code gives an account, a status code an ApiException, no data a cancel.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(val serverClientId: String?, val email: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var email = options.email

        fun requestServerAuthCode(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(serverClientId, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    fun getSignInIntent(): Intent = Intent("com.google.android.gms.auth.SIGN_IN")
        .putExtra("serverClientId", options.serverClientId)
        .putExtra("email", options.email)
}

/**
 * Only the server auth code is kept here; the real GoogleSignInAccount also carries id, email and
 * tokens.
 */
class GoogleSignInAccount(val serverAuthCode: String?)

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501
}

object GoogleSignIn {
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val code = data?.getStringExtra("serverAuthCode")
        val status = when {
            code != null -> return Tasks.forResult(GoogleSignInAccount(code))
            data != null && data.hasExtra("statusCode") -> data.getIntExtra("statusCode", 0)
            else -> GoogleSignInStatusCodes.SIGN_IN_CANCELLED
        }
        return Tasks.forException(ApiException(Status(status)))
    }
}
