/*
 * Tests the page helpers reached through "QJsIface" and the WebChromeClient: file picking,
 * sharing, the app set id, opening the store or a browser, and read-aloud. SpeakingEngine replaces
 * Robolectric's TextToSpeech shadow for this class through @Config. With it, isSpeaking follows
 * speak and stop, and a failed engine reports no voices. Each test reads its outcome from the
 * script the WebView last evaluated or the activity last started.
 */
package com.norneno.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** Plays the speech engine's part: it speaks from speak() until stop(), and has no voices when it failed. */
@Implements(TextToSpeech::class)
class SpeakingEngine : ShadowTextToSpeech() {
    /**
     * Set by a test to mimic a failed engine; only getVoices reads it.
     */
    var failed = false

    /**
     * True from the first speak until stop; lastSpokenText stays null until something has been
     * spoken.
     */
    @Implementation
    protected fun isSpeaking() = lastSpokenText != null && !isStopped

    /**
     * Returns null, not an empty set, for a failed engine; otherwise it returns the voices added
     * through ShadowTextToSpeech.addVoice.
     */
    @Implementation
    override fun getVoices(): Set<Voice>? = if (failed) null else super.getVoices()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakingEngine::class])
class PageHelpersTest {
    /**
     * JUnit makes a new test instance for each method, so every test gets a fresh activity and
     * interface.
     */
    private val controller = startMain()
    private val activity = controller.get()
    private val iface = shadowOf(activity.wv).getJavascriptInterface("QJsIface") as JsInterface

    private fun lastScript() = shadowOf(activity.wv).lastEvaluatedJavascript

    @Test
    fun fileInputGetsThePickedFileOrNull() {
        val chrome = shadowOf(activity.wv).webChromeClient
        val got = mutableListOf<List<Uri>?>()
        // Only the accept types matter here: a file extension mixed with a MIME type.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(".pdf", "image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val picked = Uri.parse("content://files/1")
        // Two rounds: first a picked file, then a cancel with no data. Each round must call the
        // ValueCallback exactly once, first with the URI list and then with null.
        for (result in listOf(Intent().setData(picked), null)) {
            assertTrue(chrome.onShowFileChooser(activity.wv, ValueCallback { got += it?.toList() }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
            assertArrayEquals(arrayOf("application/pdf", "image/*"), chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            shadowOf(activity).receiveResult(chooser, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        }
        assertEquals(listOf(listOf(picked), null), got)
    }

    @Test
    @Suppress("DEPRECATION")
    fun shareOpensChooserForTheText() {
        // Sharing is expected to wrap an ACTION_SEND text intent in a chooser.
        iface.shareIntent("Read this")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals("Read this", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun appSetIdIsTheSameEachTime() {
        // The id arrives through a Task, so idle lets its listener run before the script is read.
        iface.getAppSetId()
        idle()
        val told = lastScript()
        // A 36-character id made of hex digits and dashes, the text form of a UUID. The second
        // call must send exactly the same script.
        assertTrue(told, told.matches(Regex("""Qtv\.andr\.appSetId\('[0-9a-f-]{36}'\)""")))
        iface.getAppSetId()
        idle()
        assertEquals(told, lastScript())
    }

    @Test
    @Suppress("DEPRECATION")
    fun storeAndBrowserOpenOutsideTheApp() {
        iface.openPlayStore()
        val store = shadowOf(activity).nextStartedActivity
        // The first attempt targets the store app by package with a market: URI.
        assertEquals("com.android.vending" to "market://details?id=com.norneno.app", store.`package` to store.dataString)

        // With checkActivities on, the store intent cannot resolve here. The store's web address
        // is therefore expected instead.
        shadowOf(app).checkActivities(true)
        iface.openPlayStore()
        assertEquals("http://play.google.com/store/apps/details?id=com.norneno.app",
            shadowOf(activity).nextStartedActivity.dataString)

        iface.openInBrowser("https://other.example/v")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/v", browser.action to browser.dataString)
        // The browser intent names the app itself as referrer.
        assertEquals(Uri.parse("android-app://com.norneno.app"), browser.getParcelableExtra<Uri>(Intent.EXTRA_REFERRER))
    }

    @Test
    fun readAloudSpeaksWithTheChosenVoiceAndReportsProgress() {
        // Two voices are added, a local US one and a network UK one. The list sent to the page is
        // checked only at its start and at its end. The end must be the US voice's entry with
        // display name, voiceURI and language tag.
        ShadowTextToSpeech.addVoice(Voice("en-us-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-gb-network", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, emptySet()))
        iface.ttsInit()
        val tts = shadowOf(iface.tts)
        // Init completes only when the test calls the listener itself. The status reaches the page
        // as a number, 0 for TextToSpeech.SUCCESS.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(lastScript().startsWith("QASpeech.onInit(0, [{\"idx\":"))
        assertTrue(lastScript().endsWith("\"name\":\"English (United States)\",\"voiceURI\":\"en-us-local\",\"lang\":\"en-US\"}])"))

        // The arguments are the text, the utterance id, three floats and the voice name. Only the
        // first float is checked, as "volume" in the last parameters bundle.
        iface.ttsSpeak("Once upon a time", "u1", 0.5f, 1.2f, 0.9f, "en-us-local")
        assertEquals("Once upon a time", tts.lastSpokenText)
        assertEquals("en-us-local", tts.currentVoice.name)
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams()!!.getFloat("volume"))
        // Start and done callbacks are passed on to the page together with the utterance id.
        tts.utteranceProgressListener.onStart("u1")
        assertEquals("QASpeech.speakingUpdate(true, 'u1')", lastScript())
        tts.utteranceProgressListener.onDone("u1")
        assertEquals("QASpeech.onProgDone('u1')", lastScript())

        // Pausing the activity tells the page to pause its voice.
        controller.pause()
        assertEquals("Qtv.story.voicePause(true)", lastScript())
        iface.ttsCancel()
        assertTrue(tts.isStopped)
        // This isSpeaking is SpeakingEngine's, so it is false once stop has run.
        assertFalse(iface.tts!!.isSpeaking)
    }

    @Test
    fun readAloudTellsThePageWhenTheEngineFails() {
        iface.ttsInit()
        // The cast holds because SpeakingEngine is the TextToSpeech shadow registered in @Config.
        val engine = shadowOf(iface.tts) as SpeakingEngine
        engine.failed = true
        engine.onInitListener.onInit(TextToSpeech.ERROR)
        // TextToSpeech.ERROR reaches the page as -1, and a null voice set is sent as an empty
        // list.
        assertEquals("QASpeech.onInit(-1, [])", lastScript())
    }
}
