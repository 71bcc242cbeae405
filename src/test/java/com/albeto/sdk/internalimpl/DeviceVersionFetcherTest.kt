/*
 * Tests DeviceVersionFetcher against a local HTTP server under Robolectric. Before each test, a
 * server starts on a free port, and ApiConfig.baseUrl and NiceBuildSdk are pointed at it. The
 * handler reads status and body on every request, so a test can change them between fetches. The
 * tests check how HTTP responses, an unreachable server and blank parameters map to the result
 * types.
 */
package com.albeto.sdk.internalimpl

import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.NiceBuildSdk

@RunWith(RobolectricTestRunner::class)
class DeviceVersionFetcherTest {
    private lateinit var server: HttpServer
    private var status = 200
    private var body = ""

    @Before
    fun start() {
        // Port 0 lets the OS pick a free port, which is read back below through
        // server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/sdk/latest-version") { exchange ->
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer to send no body, which the empty 404 case needs.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        NiceBuildSdk.context = RuntimeEnvironment.getApplication()
        NiceBuildSdk.sdkToken = "sdk-token"
        ApiConfig.baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    private fun fetch() = runBlocking { DeviceVersionFetcher().fetchLatestDeviceVersion("notepro", "881", "V") }

    @Test
    fun httpOutcomesMapToResults() {
        status = 200
        body = """{"type":"notepro","model":"881","version_type":"V","version_code":"V0013","version_number":"V0013",
            "version_description":"","is_force":false,"is_strong_guidance":false,"file_md5":"","download_url":""}"""
        // Only versionNumber is asserted; the cast also requires the JSON to yield a
        // DeviceVersionSuccess.
        assertEquals("V0013", (fetch() as DeviceVersionSuccess).data?.versionNumber)

        status = 404
        body = ""
        assertEquals(404, (fetch() as DeviceVersionFailure).code)

        status = 500
        body = "maintenance"
        val failure = fetch() as DeviceVersionFailure
        assertEquals(500, failure.code)
        assertEquals("maintenance", failure.errorMessage)
    }

    @Test
    fun unreachableServerIsANetworkError() {
        server.stop(0)
        // assertSame requires the single DeviceVersionNetworkError object itself, not just an
        // equal value.
        assertSame(DeviceVersionNetworkError, fetch())
    }

    @Test
    fun blankParametersFailLocally() {
        val result = runBlocking { DeviceVersionFetcher().fetchLatestDeviceVersion("", "881", "V") }
        assertTrue(result is DeviceVersionFailure && result.code == -1)
    }
}
