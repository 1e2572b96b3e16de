// Stand-in for Cronet's network engine, not the real library: no Cronet engine is served here.
// It does real HTTP with java.net.HttpURLConnection and calls back on the given executor in
// Cronet's order: onRedirectReceived (then followRedirect), onResponseStarted, onReadCompleted
// for each read that got bytes, onSucceeded at the end, or onFailed on an error.
package org.chromium.net

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/**
 * Runs each step on the given executor over HttpURLConnection, with redirects left to the caller:
 * start and followRedirect connect, read fills the caller's buffer, and any exception becomes
 * onFailed.
 */
class CronetEngine private constructor() {
    class Builder(context: Context) {
        /**
         * Both flags are ignored in this stub, unlike Cronet, where they turn HTTP/2 and QUIC on
         * or off.
         */
        fun enableHttp2(value: Boolean) = this
        fun enableQuic(value: Boolean) = this
        fun build() = CronetEngine()
    }

    fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor) =
        UrlRequest.Builder(url, callback, executor)
}

open class CronetException(message: String, cause: Throwable?) : IOException(message, cause)

class UrlResponseInfo(val url: String, val httpStatusCode: Int)

class UrlRequest private constructor(
    private val url: String,
    private val callback: Callback,
    private val executor: Executor,
    private val headers: List<Pair<String, String>>
) {
    abstract class Callback {
        abstract fun onRedirectReceived(request: UrlRequest?, info: UrlResponseInfo?, newLocationUrl: String?)
        abstract fun onResponseStarted(request: UrlRequest?, info: UrlResponseInfo?)
        abstract fun onReadCompleted(request: UrlRequest?, info: UrlResponseInfo?, byteBuffer: ByteBuffer?)
        abstract fun onSucceeded(request: UrlRequest?, info: UrlResponseInfo?)
        abstract fun onFailed(request: UrlRequest?, info: UrlResponseInfo?, error: CronetException?)
    }

    class Builder internal constructor(
        private val url: String,
        private val callback: Callback,
        private val executor: Executor
    ) {
        private val headers = mutableListOf<Pair<String, String>>()

        fun addHeader(name: String, value: String) = apply { headers += name to value }
        fun build() = UrlRequest(url, callback, executor, headers.toList())
    }

    private var info: UrlResponseInfo? = null
    private var body: InputStream? = null
    private var redirect: String? = null

    fun start() = step { connect(url) }

    fun followRedirect() = step { connect(redirect!!) }

    fun read(buffer: ByteBuffer?) = step {
        // A full buffer reaches onFailed in this stub, unlike Cronet, where read throws
        // IllegalArgumentException.
        require(buffer!!.hasRemaining()) { "ByteBuffer is already full." }
        val bytes = ByteArray(minOf(buffer.remaining(), 32768))
        val n = body!!.read(bytes)
        if (n < 0) {
            body!!.close()
            callback.onSucceeded(this, info)
        } else {
            buffer.put(bytes, 0, n)
            callback.onReadCompleted(this, info, buffer)
        }
    }

    private fun connect(target: String) {
        val conn = URL(target).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        headers.forEach { (name, value) -> conn.addRequestProperty(name, value) }
        val code = conn.responseCode
        info = UrlResponseInfo(target, code)
        val location = conn.getHeaderField("Location")
        if (code in 300..399 && location != null) {
            redirect = URL(URL(target), location).toString()
            conn.disconnect()
            callback.onRedirectReceived(this, info, redirect)
        } else {
            body = if (code >= 400) conn.errorStream ?: ByteArrayInputStream(ByteArray(0)) else conn.inputStream
            callback.onResponseStarted(this, info)
        }
    }

    private fun step(work: () -> Unit) = executor.execute {
        try {
            work()
        } catch (e: Exception) {
            body?.close()
            callback.onFailed(this, info, CronetException(e.toString(), e))
        }
    }
}
