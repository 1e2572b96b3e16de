/*
 * Bridges script in the activity's WebView to native features: Google and Facebook sign-in,
 * sharing, notification permission and settings, browser and store links, and text-to-speech. Page
 * script calls the @JavascriptInterface methods, and results go back by running Qtv.andr or
 * QASpeech functions through evaluateJavascript on the UI thread. For sign-in, the page's next
 * target is stored in context.loginNext before the login flow starts, and the activity reads it
 * when the result arrives. Speech needs ttsInit first; ttsSpeak, ttsSpeaking and ttsCancel quietly
 * return while tts is still null.
 */
package com.norneno.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Request code sent with the Google sign-in intent, so a result carrying it belongs to that
 * sign-in.
 */
const val RC_GOOGLE_SIGN_IN = 120

class JsInterface(private val context: MainActivity) {
    /**
     * Stays null until the first logInFacebook call creates it, and that null check is what keeps
     * the callback registration to a single time.
     */
    var fbCallbackManager: CallbackManager? = null
    /**
     * Keeps notifInit from calling initNotifications more than once for each JsInterface.
     */
    private var notifInitDone = false

    /**
     * Holds the engine that ttsInit creates; the speech methods treat null as "not initialised"
     * and do nothing.
     */
    var tts: TextToSpeech? = null
    private var ttsInitListener: TtsInitListener? = null
    private var ttsProgressListener: TtsProgressListener? = null



    @JavascriptInterface
    fun logInGoogle(next: String) {
        // Asks for a server auth code for the given web client ID and for the email, on top of the
        // default sign-in scopes.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        val mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        // The sign-in result comes back later through the activity, so the target has to be saved
        // before the flow is launched.
        context.loginNext = next
        context.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
    }

    @JavascriptInterface
    fun logInFacebook(next: String) {
        // The callback is registered only once, so each call's target is kept in the activity.
        context.loginNext = next
        if (this.fbCallbackManager == null) {
            // This runs only on the first call, together with creating the callback manager.
            FacebookSdk.fullyInitialize()

            this.fbCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(this.fbCallbackManager,
                object: FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        context.handleFacebookSignInResult(loginResult, context.loginNext);
                    }

                    override fun onError(error: FacebookException) {
                        context.showError("Facebook login error: "+error, Toast.LENGTH_SHORT)
                    }

                    // A cancelled login sends nothing back to the page.
                    override fun onCancel() {
                    }
                })
        }

        // Requests the public_profile and email read permissions, and the outcome arrives at the
        // callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(context, listOf("public_profile", "email"))
    }

    @JavascriptInterface
    fun shareIntent(text: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
        ContextCompat.startActivity(context, Intent.createChooser(sharingIntent, null), null);
    }

    @JavascriptInterface
    fun notifInit() {
        if (!notifInitDone) {
            context.initNotifications()
            notifInitDone = true
        }
    }

    @JavascriptInterface
    fun reqNotifPerm() {
        // POST_NOTIFICATIONS only became a runtime permission in API 33, so older versions request
        // nothing; 0 is the request code used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    @JavascriptInterface
    fun checkNotifPerm() {
        // The page receives 1 if the permission is granted and 0 otherwise, passed to
        // Qtv.andr.notifStatus.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            context.runOnUiThread {
                context.wv.evaluateJavascript("Qtv.andr.notifStatus(1)", null)
            }
        } else {
            context.runOnUiThread {
                context.wv.evaluateJavascript("Qtv.andr.notifStatus(0)", null)
            }
        }
    }

    @JavascriptInterface
    fun openNotifSettings() {
        // Opens the notification settings screen for this app's own package.
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .let { ContextCompat.startActivity(context, it, null) }
    }

    @JavascriptInterface
    fun getAppSetId() {
        context.getAppSetId()
    }

    @JavascriptInterface
    fun openPlayStore() {
        context.openPlayStore()
    }

    @JavascriptInterface
    fun openInBrowser(url: String) {
        val uri = Uri.parse(url)
        // EXTRA_REFERRER tells the opened app that the request came from this package, given as an
        // android-app URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setData(uri)
            .putExtra(Intent.EXTRA_REFERRER, "android-app://${context.packageName}".toUri())
        // If no activity can start for the URI, the exception is caught and the page is not told.
        try {
            context.startActivity(intent)
        }
        catch(e: Exception) {
        }
    }

    @JavascriptInterface
    fun ttsInit() {
        // Any repeat call does nothing, so each JsInterface keeps a single engine and a single
        // pair of listeners.
        if (tts != null) {
            return
        }

        ttsInitListener = TtsInitListener(context)
        tts = TextToSpeech(context, ttsInitListener)
        // The listener only gets the engine once the constructor returns, and onInit returns early
        // while its tts is null, so an onInit arriving before this line would send the page no
        // voice list.
        ttsInitListener!!.tts = tts
        ttsProgressListener = TtsProgressListener(context)
        tts!!.setOnUtteranceProgressListener(ttsProgressListener)
    }

    @JavascriptInterface
    fun ttsSpeak(text: String, id: String, vol: Float, rate: Float, pitch: Float, voice: String) {
        if (tts == null) {
            return
        }

        // Matches on the engine voice name, which TtsInitListener sends to the page as voiceURI;
        // if nothing matches, the voice set earlier stays in use.
        tts!!.voices?.forEach {
            if (it.name == voice) {
                tts!!.voice = it
            }
        }
        tts!!.setPitch(pitch)
        tts!!.setSpeechRate(rate)

        // "volume" is the engine's volume parameter key, and it takes values from 0 to 1.
        val params = Bundle().apply {
            putFloat("volume", vol)
        }

        try {
            // QUEUE_FLUSH drops any speech that is playing or queued, and id comes back as the
            // utterance ID in the progress callbacks.
            tts!!.speak(
                text,
                TextToSpeech.QUEUE_FLUSH, params, id
            )
        }
        catch (ex: Exception) {
            // Sends "not speaking" for this id so the page does not go on waiting for a start
            // event.
            context.runOnUiThread {
                context.wv.evaluateJavascript("QASpeech.speakingUpdate(false, '$id')", null)
            }
        }
    }

    @JavascriptInterface
    fun ttsSpeaking() {
        if (tts == null) {
            return
        }
        context.runOnUiThread {
            // This call passes only the isSpeaking flag, with no utterance id.
            context.wv.evaluateJavascript("QASpeech.speakingUpdate(${tts?.isSpeaking})", null)
        }
    }

    @JavascriptInterface
    fun ttsCancel() {
        if (tts == null) {
            return
        }

        tts!!.stop()
    }


    /**
     * Once the engine is ready, it sends the page the init status along with the voices that work
     * without a network connection.
     */
    open class TtsInitListener(private val context: MainActivity): TextToSpeech.OnInitListener {
        var tts: TextToSpeech? = null

        override fun onInit(status: Int) {
            if (tts == null) return
            val voices = mutableListOf<Map<String, String>>()

            // i counts every voice, including the skipped network ones, so idx is a position in
            // the engine's full voice set; for voices [network, local, local], the page gets idx 1
            // and 2.
            var i = 0
            tts!!.voices?.forEach {
                if (!it.isNetworkConnectionRequired) {
                    voices.add(mapOf(
                        "idx" to i.toString(),
                        "name" to it.locale.displayName,
                        "voiceURI" to it.name,
                        "lang" to it.locale.toLanguageTag()
                    ))
                }
                i++
            }
            context.runOnUiThread {
                // encodeToString turns the list of string maps into a JSON array of objects, which
                // goes straight into the script as a literal.
                context.wv.evaluateJavascript("QASpeech.onInit($status, ${Json.encodeToString(voices)})", null)
            }
        }
    }

    /**
     * Passes each utterance event to QASpeech along with its utterance ID, switching to the UI
     * thread because the WebView must be called there.
     */
    open class TtsProgressListener(private val context: MainActivity): UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            context.runOnUiThread {
                context.wv.evaluateJavascript("QASpeech.speakingUpdate(true, '$utteranceId')", null)
            }
        }
        override fun onDone(utteranceId: String) {
            context.runOnUiThread {
                context.wv.evaluateJavascript("QASpeech.onProgDone('$utteranceId')", null)
            }
        }
        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            context.runOnUiThread {
                // A null utteranceId ends up in the script as the text 'null'.
                context.wv.evaluateJavascript("QASpeech.onProgStop('$utteranceId')", null)
            }
        }
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            // The older single-argument callback is sent on with -1 as its error code.
            onError(utteranceId, -1)
        }
        override fun onError(utteranceId: String?, errorCode: Int) {
            context.runOnUiThread {
                context.wv.evaluateJavascript("QASpeech.onProgError('$utteranceId', $errorCode)", null)
            }
        }
    }


}
