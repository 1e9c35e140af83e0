package com.obvotec.agylia.agylia

import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import java.net.InetSocketAddress

class CacheInterceptorTest {
    private lateinit var server: HttpServer
    /**
     * Added as a network interceptor, so it sees the server's own response headers; both tests
     * share this one client.
     */
    private val client = OkHttpClient.Builder().addNetworkInterceptor(CacheInterceptor()).build()

    @Before
    fun start() {
        // Port 0 lets the OS pick a free port, which get() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.responseHeaders.add("Cache-Control", "no-cache")
            ex.responseHeaders.add("Pragma", "no-cache")
            // The length 2 matches the two bytes of "ok" written below.
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun get(path: String) =
        client.newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}$path").build()).execute()

    @Test
    fun mediaServerResponsesAreCachedForSevenDays() {
        get("/media-server/img/1.png").use {
            assertEquals("max-age=604800", it.header("Cache-Control"))
            assertNull(it.header("Pragma"))
        }
    }

    @Test
    fun otherResponsesKeepTheirHeaders() {
        get("/api/GetUser").use {
            assertEquals("no-cache", it.header("Cache-Control"))
            assertEquals("no-cache", it.header("Pragma"))
        }
    }
}
