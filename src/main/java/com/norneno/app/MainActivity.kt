/*
 * Hosts the site in one full-screen WebView and links it to Android services. Start-up runs
 * onCreate, then initWebView, which sets up the WebView and its JavaScript interface and asks for
 * a push token. It then picks the first page: an explicit URL, the incoming intent, the saved last
 * URL, or, after a Play services check, the home page. Every page load passes through loadUrl,
 * which keeps navigation under BASE_URI, and sign-in results and later intents become site URLs
 * that take the same path. Native results reach the page through evaluateJavascript, and Cronet
 * requests report JSON to callers on one shared executor thread.
 */
package com.norneno.app

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.facebook.login.LoginResult
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.Executors

import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import org.json.JSONException
import org.json.JSONObject

/**
 * Host checked by checkIntentLoadUri, and with BASE_URI the only prefix loadUrl will load.
 */
const val BASE_HOST = "www.storysite.example"
const val BASE_URI = "https://${BASE_HOST}"

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in initWebView, so no member that touches it may run before onCreate has called
     * initWebView.
     */
    lateinit var wv: WebView
    private lateinit var chromeClient: WebChromeClient
    /**
     * Built during field initialisation with the activity itself, and registered with each new
     * WebView under the name QJsIface.
     */
    private val jsIface = JsInterface(this)
    /**
     * Set only when a restored session reopens its last URL, and cleared by the first back press
     * that finds no WebView history.
     */
    private var backToHome = false
    /**
     * Set by onBackPressed just before it loads the home page.
     */
    var clearHistoryOnLoad = false
    var loginNext = ""
    /**
     * Stays empty until the asynchronous token request in getFirebaseToken succeeds.
     */
    var fireBaseToken = ""
    var activityVisible = 0
    /**
     * Records in onPause whether the TTS engine was speaking when the activity lost the
     * foreground.
     */
    var ttsWasSpeaking = false

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back moves through WebView history first. Only when that history is empty does the
        // saved-session jump to home, and then the default back handling, apply.
        if (wv.canGoBack())
            wv.goBack()
        else if (backToHome) {
            // Reset first, so the jump to home happens at most once per restored session.
            backToHome = false
            clearHistoryOnLoad = true
            loadUrl("/")
        } else
            super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Counts visibility: onCreate starts it at 0, each onResume adds one and each onPause takes
        // one away.
        activityVisible--
        val tts = jsIface.tts
        if (tts != null) {
            ttsWasSpeaking = tts.isSpeaking
            // The page call goes through runOnUiThread because the WebView must be touched on the
            // UI thread.
            if (ttsWasSpeaking) runOnUiThread {
                // Pause the page's voice playback while the activity is in the background
                wv.evaluateJavascript("Qtv.story.voicePause(true)", null)
            }
        } else {
            ttsWasSpeaking = false
        }
    }
    override fun onResume() {
        super.onResume()
        activityVisible++
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in initWebView to reopen the same page when the activity is recreated.
        outState.putString("lastUrl", wv.url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resets the visibility counter so that it starts from zero for every new activity
        // instance.
        activityVisible = 0
        supportActionBar?.hide()
        window.statusBarColor = 0xFF222222.toInt()
        // The chrome client is created before initWebView because initWebView attaches it to the
        // new WebView.
        chromeClient = MainWebChromeClient(this)
        initWebView(savedInstanceState, null)
    }

    /**
     * Shuts down the TTS engine and clears the reference, so a later onPause finds it null and
     * records ttsWasSpeaking as false.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (jsIface.tts != null) {
            jsIface.tts?.shutdown()
            jsIface.tts = null
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // loginNext is cleared after one use.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            Log.w("qtv", "got google sign in")
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
            loginNext = ""
        }
        // Every result, whatever its request code, is also handed to the Facebook callback manager
        // when one exists.
        jsIface.fbCallbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Logs the message and shows it as a toast on the UI thread, so it can be called from the
     * Cronet executor thread.
     */
    fun showError(text: String, duration: Int) {
        Log.w(TAG, text)
        runOnUiThread {
            Toast.makeText(this, text, duration).show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An empty string from checkIntentLoadUri means the intent carries nothing to load.
        val uri = checkIntentLoadUri(intent)
        if (uri != "") {
            // A fragment such as "#ch42" opens chat window 42 through the page's own functions
            // with evaluateJavascript, without loading anything. Any other URI is loaded normally.
            val chatOpenId = Regex("""#ch([0-9]+)""").find(uri)
            if (chatOpenId != null)
                wv.evaluateJavascript(
                    "chat_open();chat_win_activate("
                            + chatOpenId.groupValues[1]+",true);", null)
            else
                loadUrl(uri)
        }
    }

    /**
     * Turns an intent into a URL to load, or "" when there is none.
     */
    private fun checkIntentLoadUri(intent: Intent): String {
        if (intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data.toString()
            Log.w(TAG, "got view intent $uri")
            // View intents are accepted only when they start with one of these two site prefixes.
            // Other links give "".
            if (uri.startsWith(BASE_URI) || uri.startsWith("https://storysite.example")) {
                return uri
            }
        } else if (intent.action == Intent.ACTION_SEND) {
            // A send intent without text shares an empty text.
            val text = URLEncoder.encode(intent.getStringExtra(Intent.EXTRA_TEXT) ?: "", "utf-8")
            Log.w(TAG, "got send intent $text")
            return "$BASE_URI/share?text=$text"
        } else if (intent.action == "FBNOTIF") {
            // The notification URI is returned without a prefix check here. loadUrl still drops
            // anything outside BASE_URI.
            val loadUrl = intent.getStringExtra("uri")
            if (loadUrl != null) return loadUrl
        } else {
            Log.w(TAG, "intent: " + intent.action)
        }
        return ""
    }

    /**
     * Builds a new WebView every time it runs and sets it as the content view, replacing any
     * earlier one. The clients, the interface and the settings must all be in place before the
     * first loadUrl below.
     */
    fun initWebView(savedInstanceState: Bundle?, url: String?) {
        wv = WebView(this)
        wv.setBackgroundColor(Color.TRANSPARENT)
        setContentView(wv)

        wv.webViewClient = MainWebViewClient(this)
        wv.webChromeClient = chromeClient
        wv.overScrollMode = WebView.OVER_SCROLL_NEVER
        // Exposes jsIface to page scripts as window.QJsIface.
        wv.addJavascriptInterface(jsIface, "QJsIface")
        val settings = wv.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportZoom(false)
        settings.textZoom = 100
        settings.useWideViewPort = false
        settings.displayZoomControls = false
        settings.databaseEnabled = true
        // Points WebView databases at a private app directory.
        settings.databasePath = applicationContext.getDir("database", Context.MODE_PRIVATE).path
        var ua = settings.userAgentString
        // Removes the "; wv" token that WebView puts in its user agent and appends the app's own
        // marker.
        ua = ua.replace("; wv", "") + " NornenoAndr/23100602"
        settings.userAgentString = ua
        // Third-party cookies are accepted for this WebView, and the WebView is registered with
        // the Mobile Ads SDK.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        MobileAds.registerWebView(wv)

        getFirebaseToken()
        // Order of choice: an explicit url argument, then (when restoring) the intent URI, then
        // the saved last URL. With none of these, the first page waits for the Play services
        // check.
        if (url != null && url != "") {
            loadUrl(url)
        } else if (savedInstanceState != null) {
            var uri = checkIntentLoadUri(intent)
            if (uri == "") {
                val lastUri = savedInstanceState.getString("lastUrl")
                if (lastUri != null) {
                    // Only the saved-URL path sets backToHome, so back from a restored page leads
                    // to the home page and does not leave the app.
                    backToHome = true
                    uri = lastUri
                }
            }
            if (uri != "")
                loadUrl(uri)
            else
                checkGoogleApis()
        } else
            checkGoogleApis()
    }

    private fun checkGoogleApis() {
        // Asks Play services to make itself available, for example by prompting an update. The
        // result arrives asynchronously in onGoogleApiAvailable.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
            .addOnCompleteListener(this::onGoogleApiAvailable)
    }

    private fun onGoogleApiAvailable(task: Task<Void>) {
        // On failure, a dialog that cannot be dismissed leaves only Cancel, which finishes the
        // activity.
        if (!task.isSuccessful) {
            AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("Google Play services not available")
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    if (!isFinishing) {
                        finish()
                    }
                }
                .setCancelable(false)
                .show()
        } else {
            val uri: String = checkIntentLoadUri(intent)
            // On success, the intent URI is loaded, or the home page when the intent gives "".
            loadUrl(uri.ifEmpty { "$BASE_URI/" })
        }
    }

    fun loadUrl(urlIn: String) {
        var url = if (urlIn != "") urlIn else "/"
        url = when {
            url.startsWith("/") -> BASE_URI + url
            url.startsWith("http:") -> url.replaceFirst("http:", "https:")
            url.startsWith("https:") -> url
            else -> "$BASE_URI/$url"
        }
        if (!url.startsWith("$BASE_URI/")) {
            return
        }
        // Every page load sends the Qtv-Android header, with the same value that sendHttpRequest
        // adds to Cronet requests.
        wv.loadUrl(url, mapOf("Qtv-Android" to "23100602"))
    }

    private fun getFirebaseToken() {
        // An IllegalStateException from the Firebase call is caught, so start-up goes on with
        // fireBaseToken left empty.
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }
                // Get new FCM registration token
                fireBaseToken = task.result
            }
        } catch (e: IllegalStateException) {
            // No token this time
        }
    }

    /**
     * Fetches the App Set ID asynchronously and passes it to the page on the UI thread, quoted in
     * single quotes in the script. Nothing is sent when the lookup fails.
     */
    fun getAppSetId() {
        val client = com.google.android.gms.appset.AppSet.getClient(applicationContext)
        val task = client.appSetIdInfo
        task.addOnSuccessListener { setIdInfo ->
            // setIdInfo.id is a string that represents the App Set ID.
            runOnUiThread {
                wv.evaluateJavascript("Qtv.andr.appSetId('${setIdInfo.id}')", null)
            }
        }
    }

    /**
     * Tries the Play Store app first. If no activity handles the market URI, it falls back to the
     * web store page.
     */
    fun openPlayStore() {
        val uri = Uri.parse("market://details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.android.vending")
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        try {
            startActivity(intent, null)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=$packageName")), null)
        }
    }

    @Suppress("DEPRECATION")
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account.serverAuthCode == "")
                showError("Google sign in error: no code", Toast.LENGTH_SHORT)
            else {
                // Builds a relative path, which loadUrl prefixes with BASE_URI. loginNext, when
                // set, is appended URL-encoded as next.
                val url = "/user/login/google?code=${URLEncoder.encode(account.serverAuthCode)}"
                loadUrl(if (loginNext == "") url else url + "&next=" + URLEncoder.encode(loginNext))
            }
        } catch (e: ApiException) {
            if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                showError("Google sign in error ${e.statusCode}", Toast.LENGTH_SHORT)
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
        }
    }

    @Suppress("DEPRECATION")
    fun handleFacebookSignInResult(result: LoginResult?, next: String) {
        val token = result?.accessToken?.token
        if (token == "")
            showError("Facebook sign in error: no code", Toast.LENGTH_SHORT)
        else {
            val url = "/user/login/facebook?fb_token=${URLEncoder.encode(result?.accessToken?.token)}"
            loadUrl(if (next == "") url else url + "&next=" + URLEncoder.encode(next))
        }
    }

    /**
     * Collects the whole response body into one direct buffer and passes it as UTF-8 text to
     * onDone. The buffer belongs to the instance, so each request needs its own callback object.
     * Subclasses override onDone and onFailed, which do nothing by default.
     */
    open class SendHttpRequestCallback: UrlRequest.Callback() {
        /**
         * Starts at 64 KiB. Each read appends at the current position, so the position is always
         * the total number of bytes received.
         */
        private var buf: ByteBuffer? = ByteBuffer.allocateDirect(65536)
        // Base class for handling HTTP callbacks.
        override fun onRedirectReceived(u: UrlRequest?, i: UrlResponseInfo?, s: String?) {
            // Redirects are always followed.
            u?.followRedirect()
        }
        override fun onResponseStarted(u: UrlRequest?, i: UrlResponseInfo?) {
            u?.read(buf)
        }
        override fun onReadCompleted(u: UrlRequest?, i: UrlResponseInfo?, b: ByteBuffer?) {
            // Doubles the buffer once fewer than 16 KiB remain, so read always gets free space.
            // Example: 65536 → 131072 → 262144 → …
            if (buf != null && buf!!.remaining()<0x4000) {
                // Grow the buffer when it is almost full
                val position = buf!!.position()
                val newBuf = ByteBuffer.allocateDirect(buf!!.limit()*2)
                // Rewinding to 0 makes put copy the whole old buffer from its start, and restoring
                // the position afterwards lets the next read continue after the data already
                // received.
                buf!!.position(0)
                newBuf.put(buf)
                newBuf.position(position)
                buf = newBuf
            }
            u?.read(buf)
        }
        override fun onSucceeded(u: UrlRequest?, i: UrlResponseInfo?) {
            if (buf == null) {
                onDone(u, i, "")
                return
            }
            // Copies bytes 0 up to the position, which is exactly the data received, and then
            // decodes them.
            val arr = ByteArray(buf!!.position())
            buf!!.position(0)
            buf!!.get(arr, 0, arr.size)
            onDone(u, i, String(arr, charset=Charsets.UTF_8))
        }
        override fun onFailed(u: UrlRequest?, i: UrlResponseInfo?, e: CronetException?) {}
        open fun onDone(u: UrlRequest?, i: UrlResponseInfo?, result: String) {}
    }

    /**
     * Requests BASE_URI/url and always answers with one JSONObject. It is the parsed body, or an
     * object with "error" (and, unless the request failed outright, "statusCode"). The callback
     * runs on the HTTP executor thread, not the UI thread.
     */
    fun sendJsonRequest(url: String, callback: (JSONObject) -> Unit) {
        sendHttpRequest("$BASE_URI/" + url, object : SendHttpRequestCallback() {
            override fun onDone(u: UrlRequest?, i: UrlResponseInfo?, result: String) {
                var json: JSONObject
                try {
                    json = JSONObject(result)
                } catch (e: JSONException) {
                    // When there is no response info, the status text becomes "null".
                    val status = i?.httpStatusCode.toString()
                    // A non-JSON body is wrapped as an error, so status 500 with body "oops" gives
                    // {"error":"500: oops","statusCode":"500"}.
                    json = if (result=="")
                        JSONObject(mapOf("error" to "$status: No response data from server",
                            "statusCode" to status))
                    else
                        JSONObject(mapOf("error" to "$status: $result", "statusCode" to status))
                } catch (e: Exception) {
                    json = JSONObject(mapOf("error" to e.toString(),
                            "statusCode" to i?.httpStatusCode.toString()))
                }
                callback(json)
            }

            override fun onFailed(u: UrlRequest?, i: UrlResponseInfo?, e: CronetException?) {
                // A transport failure gives only an error string and no statusCode.
                callback(JSONObject(mapOf("error" to e.toString())))
            }
        }, mapOf(
            "Accept" to "*/*",
            "Accept-Language" to Locale.getDefault().toLanguageTag(),
            "X-Ajax" to "1",
            "X-Json" to "1"
        ))
    }

    fun sendHttpRequest(url: String, callbackImpl: UrlRequest.Callback, headers: Map<String, String>?) {
        // A new engine is built for every request; the callbacks of all requests run on one shared
        // executor thread rather than the UI thread.
        val builder = CronetEngine.Builder(this)
        builder.enableHttp2(true).enableQuic(true)
        val cronetEngine = builder.build()
        val requestBuilder = cronetEngine.newUrlRequestBuilder(
            url, callbackImpl, httpExecutor)
        if (headers != null)
            // The caller's headers are added first. Qtv-Android is always added after them.
            for (header in headers)
                requestBuilder.addHeader(header.key, header.value)
        requestBuilder.addHeader("Qtv-Android", "23100602")
        val request = requestBuilder.build()
        request.start()
    }

    /**
     * Registers the notification channels and groups, then may ask for the notification
     * permission. It returns at once below Android O, where channels do not exist. Creating a
     * channel whose ID already exists only updates its name, so repeated calls keep the user's
     * channel settings.
     */
    fun initNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifManager.createNotificationChannel(NotificationChannel(
            "account", getString(R.string.notif_type_account),
            NotificationManager.IMPORTANCE_DEFAULT))
        notifManager.createNotificationChannel(NotificationChannel(
            "login", getString(R.string.notif_type_login),
            NotificationManager.IMPORTANCE_DEFAULT))
        notifManager.createNotificationChannel(NotificationChannel(
            "announce", getString(R.string.notif_type_announce),
            NotificationManager.IMPORTANCE_DEFAULT))
        notifManager.createNotificationChannel(NotificationChannel(
            "suggest", getString(R.string.notif_type_suggest),
            NotificationManager.IMPORTANCE_DEFAULT))
        notifManager.createNotificationChannel(NotificationChannel(
            "message", getString(R.string.notif_type_message),
            NotificationManager.IMPORTANCE_DEFAULT))

        notifManager.createNotificationChannelGroup(
            NotificationChannelGroup("ngroup_own_cmt", getString(R.string.notif_group_own_cmt)))
        notifManager.createNotificationChannel(
            NotificationChannel("own_quiz_cmt", getString(R.string.notif_type_own_quiz_cmt),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_own_cmt" })
        notifManager.createNotificationChannel(
            NotificationChannel("own_journal_cmt", getString(R.string.notif_type_own_journal_cmt),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_own_cmt" })
        notifManager.createNotificationChannel(
            NotificationChannel("own_activity_cmt", getString(R.string.notif_type_own_activity_cmt),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_own_cmt" })
        notifManager.createNotificationChannel(
            NotificationChannel("own_cmt_reply", getString(R.string.notif_type_own_cmt_reply),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_own_cmt" })

        notifManager.createNotificationChannelGroup(
            NotificationChannelGroup("ngroup_cmt", getString(R.string.notif_group_cmt)))
        notifManager.createNotificationChannel(
            NotificationChannel("journal_cmt", getString(R.string.notif_type_journal_cmt),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_cmt" })
        notifManager.createNotificationChannel(
            NotificationChannel("activity_cmt", getString(R.string.notif_type_activity_cmt),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_cmt" })
        // This channel is created without a group, unlike the other comment channels around it.
        notifManager.createNotificationChannel(
            NotificationChannel("cmt_reply", getString(R.string.notif_type_cmt_reply),
            NotificationManager.IMPORTANCE_DEFAULT))

        notifManager.createNotificationChannelGroup(
            NotificationChannelGroup("ngroup_ment", getString(R.string.notif_group_mention)))
        notifManager.createNotificationChannel(
            NotificationChannel("activity_ment", getString(R.string.notif_type_activity_ment),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_ment" })
        notifManager.createNotificationChannel(
            NotificationChannel("cmt_ment", getString(R.string.notif_type_cmt_ment),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_ment" })

        notifManager.createNotificationChannelGroup(
            NotificationChannelGroup("ngroup_like", getString(R.string.notif_group_like)))
        notifManager.createNotificationChannel(
            NotificationChannel("activity_like", getString(R.string.notif_type_activity_like),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_like" })
        notifManager.createNotificationChannel(
            NotificationChannel("cmt_like", getString(R.string.notif_type_cmt_like),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_like" })

        notifManager.createNotificationChannel(
            NotificationChannel("group_post", getString(R.string.notif_type_group_post),
            NotificationManager.IMPORTANCE_DEFAULT))
        notifManager.createNotificationChannel(
            NotificationChannel("group_reply", getString(R.string.notif_type_group_reply),
            NotificationManager.IMPORTANCE_DEFAULT))
        notifManager.createNotificationChannelGroup(
            NotificationChannelGroup("ngroup_group_req", getString(R.string.notif_group_req)))
        notifManager.createNotificationChannel(
            NotificationChannel("group_join_req", getString(R.string.notif_type_group_join_req),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_group_req" })
        notifManager.createNotificationChannel(
            NotificationChannel("group_join_apr", getString(R.string.notif_type_group_join_apr),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_group_req" })
        notifManager.createNotificationChannel(
            NotificationChannel("group_join_inv", getString(R.string.notif_type_group_join_inv),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_group_req" })

        notifManager.createNotificationChannelGroup(
            NotificationChannelGroup("ngroup_library", getString(R.string.notif_group_library)))
        notifManager.createNotificationChannel(
            NotificationChannel("lib_upd", getString(R.string.notif_type_lib_upd),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_library" })
        notifManager.createNotificationChannel(
            NotificationChannel("lib_upd_f", getString(R.string.notif_type_lib_upd_f),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_library" })
        notifManager.createNotificationChannel(
            NotificationChannel("browse_new", getString(R.string.notif_type_browse_new),
            NotificationManager.IMPORTANCE_DEFAULT).also { it.group = "ngroup_library" })

        notifManager.createNotificationChannel(
            NotificationChannel("author_req", getString(R.string.notif_type_author_req),
            NotificationManager.IMPORTANCE_DEFAULT))
        notifManager.createNotificationChannel(
            NotificationChannel("publish_stat", getString(R.string.notif_type_publish_stat),
            NotificationManager.IMPORTANCE_DEFAULT))
        notifManager.createNotificationChannel(
            NotificationChannel("library_add", getString(R.string.notif_type_library_add),
            NotificationManager.IMPORTANCE_DEFAULT))
        notifManager.createNotificationChannel(
            NotificationChannel("user_follow", getString(R.string.notif_type_user_follow),
                NotificationManager.IMPORTANCE_DEFAULT))

        // The fallback channel takes its ID from a string resource, not from a literal.
        notifManager.createNotificationChannel(
            NotificationChannel(getString(R.string.notif_channel_default_id), getString(R.string.notif_type_other),
                NotificationManager.IMPORTANCE_DEFAULT))


        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // Notification permission not granted yet. Let's check if we can ask for it.
            val prefs = getSharedPreferences("notif", MODE_PRIVATE)
            // Timestamps are stored in seconds, and 14*3600 = 50400. If the last check was at
            // 1000000, the prompt is skipped until the current time passes 1050400.
            val lastNotifCheck = prefs.getLong("last_check",0)
            val curTs = System.currentTimeMillis()/1000
            if (lastNotifCheck > curTs - 14*3600) {
                return
            }
            val editor = prefs.edit()
            // The check time is saved before the request, so a denied or ignored prompt is not
            // shown again within that window.
            editor.putLong("last_check", curTs)
            editor.apply()
            requestPermissions(
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),0)
        }
    }

    companion object {
        private const val TAG = "QTV/MA"
        /**
         * A single thread runs the callbacks of every Cronet request one at a time.
         */
        private val httpExecutor = Executors.newSingleThreadExecutor()
    }
}
