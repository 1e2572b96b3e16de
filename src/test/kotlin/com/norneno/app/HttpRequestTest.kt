/*
 * Checks the activity's sendHttpRequest against a real local HTTP server. The request helper turns
 * the callback-based call into a blocking one. One test sends a large body back and inspects the
 * headers that reached the server. The other aims at a closed port to check that failures are
 * reported and that repeated requests do not add worker threads.
 */
package com.norneno.app

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HttpRequestTest {
    private val activity = startMain().get()

    /**
     * Blocks until a callback puts one outcome into the queue: the body on success, or "failed: "
     * plus the exception text on failure. The wait is capped at 20 seconds. If nothing arrives,
     * poll returns null and the !! throws, so a hung request fails the test instead of stalling
     * it.
     */
    private fun request(url: String, headers: Map<String, String>): String {
        val outcome = LinkedBlockingQueue<String>()
        activity.sendHttpRequest(url, object : MainActivity.SendHttpRequestCallback() {
            override fun onDone(u: UrlRequest?, i: UrlResponseInfo?, result: String) = outcome.put(result)
            override fun onFailed(u: UrlRequest?, i: UrlResponseInfo?, e: CronetException?) = outcome.put("failed: $e")
        }, headers)
        return outcome.poll(20, TimeUnit.SECONDS)!!
    }

    @Test
    fun largeBodyComesBackWholeAndHeadersReachTheServer() {
        // 30000 lines, each six digits and a newline, give 210000 characters: "000000\n",
        // "000001\n" and so on. A body this size shows whether a response came back cut short or
        // out of order.
        val body = (0 until 30000).joinToString("") { "%06d\n".format(it) }
        var received = Headers()
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/data") { exchange ->
            received = exchange.requestHeaders
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            assertEquals(body, request("http://127.0.0.1:${server.address.port}/data", mapOf("X-Json" to "1")))
            assertEquals("1", received.getFirst("X-Json"))
            // Besides the header the caller passed, the request must carry the app's own
            // Qtv-Android header with the same value that WebView loads send.
            assertEquals("23100602", received.getFirst("Qtv-Android"))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun refusedConnectionFailsAndRequestsLeaveNoThreads() {
        // Binds a loopback socket only to learn a free port, then closes it at once, so
        // connections to that port are refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Counts threads with names of the form "pool-N-thread-M", the form used by the default
        // thread factory of java.util.concurrent.Executors.
        fun poolThreads() = Thread.getAllStackTraces().keys.count { it.name.matches(Regex("pool-\\d+-thread-\\d+")) }
        assertTrue(request("http://127.0.0.1:$port/", emptyMap()).startsWith("failed: "))
        // The count is taken after a first request, so threads created on first use are not
        // counted. Three more requests must leave the count unchanged.
        val threads = poolThreads()
        repeat(3) { request("http://127.0.0.1:$port/", emptyMap()) }
        assertEquals(threads, poolThreads())
    }
}
