package com.solrivia.app.data.xtream

import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.core.CredentialsRejectedException
import com.solrivia.app.data.XtreamPanelStub
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.live.LiveChannelSearch
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val client = XtreamClient(
        OkHttpClient(), json, AccountsStore(ApplicationProvider.getApplicationContext(), json),
    )
    private val panel = XtreamPanelStub.base.removePrefix("http://")

    @Test
    fun signsInAndLoadsLiveCategoriesChannelsAndSearch() = runBlocking {
        val acc = client.verify(panel, "demo", "demo-pass")
        assertEquals(XtreamPanelStub.base, acc.base)
        assertEquals(listOf("News", "Entertainment", "Sport"), client.liveCategories(acc).map { it.name })
        // Category id "1" narrows the list to streams 101 and 102; null on the next call loads
        // every stream, so the search can reach one outside that category.
        assertEquals(listOf(101, 102), client.liveStreams(acc, "1").map { it.streamId })
        val all = client.liveStreams(acc, null)
        // With a limit of 10, the filter over all streams must find exactly one match, stream 103.
        assertEquals(listOf(103), LiveChannelSearch.filter(all, "lantern", 10).map { it.streamId })
    }

    @Test
    fun wrongPasswordAndExpiredAccountAreRefused() {
        assertThrows(CredentialsRejectedException::class.java) {
            runBlocking { client.verify(panel, "demo", "wrong") }
        }
        // An account the panel reports as lapsed fails with its own exception, separate from the
        // one for wrong credentials.
        assertThrows(XtreamAccountInactiveException::class.java) {
            runBlocking { client.verify(panel, "lapsed", "lapsed-pass") }
        }
    }

    @Test
    fun listActionAnsweringWithAnAuthObjectMeansInactive() {
        // Signs in with valid credentials, then swaps in the lapsed login so the list call reaches
        // the panel as an inactive user; the panel answers that call with an auth object instead
        // of a list.
        val acc = runBlocking { client.verify(panel, "demo", "demo-pass") }.copy(username = "lapsed", password = "lapsed-pass")
        assertThrows(XtreamAccountInactiveException::class.java) {
            runBlocking { client.liveStreams(acc, null) }
        }
    }

    @Test
    fun shortEpgTitlesAreBase64Decoded() = runBlocking {
        val acc = client.verify(panel, "demo", "demo-pass")
        // limit = 2 caps the result; each title arrives base64-encoded and must come back as one
        // of the plain titles, ordered by start.
        val programmes = client.shortEpg(acc, 101, limit = 2)
        assertEquals(2, programmes.size)
        val titles = setOf("Morning Briefing", "World Desk", "Market Watch", "Weather Roundup")
        assertTrue(programmes.all { it.title in titles })
        assertTrue(programmes[0].startMs < programmes[1].startMs)
    }

    @Test
    fun htmlHandshakeMeansPanelUnreachable() {
        // Port 0 lets the system pick a free port, which is read back from server.address when
        // building the panel host.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "<html><body>Blocked</body></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            assertThrows(XtreamPanelUnreachableException::class.java) {
                // A 200 answer carrying an HTML page is treated as an unreachable panel, not as
                // rejected credentials.
                runBlocking { client.verify("127.0.0.1:${server.address.port}", "demo", "demo-pass") }
            }
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0)
        }
    }
}
