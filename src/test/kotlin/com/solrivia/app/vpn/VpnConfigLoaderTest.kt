/*
 * Serves fixed .ovpn texts from a local HTTP server and checks what VpnConfigLoader.loadLocations
 * makes of them. serve starts a new server before each test and stop shuts it down after. load
 * builds the URL from the server's port and blocks until the loader returns. One test expects a
 * plain config to become a single location named "Default". The other expects each remaining
 * config to throw an IllegalStateException whose message starts with "unsafe VPN config".
 */
package com.solrivia.app.vpn

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VPN configs: a plain config loads as one location; unsafe directives are refused. */
@RunWith(RobolectricTestRunner::class)
class VpnConfigLoaderTest {
    private lateinit var server: HttpServer
    /**
     * Each key is a URL path served as is; every entry but "/ok.ovpn" carries a line the loader
     * must refuse.
     */
    private val configs = mapOf(
        "/ok.ovpn" to "client\nnobind\n",
        "/daemon.ovpn" to "client\nremote vpn.example 1194\ndaemon\n",
        "/script.ovpn" to "client\nscript-security 2\n",
        "/escape.ovpn" to "client\nauth-user-pass ../../etc/passwd\n",
        "/commented.ovpn" to "client\n<cert>\nMIIB\n</cert> # client certificate\ndaemon\n",
    )

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, which load reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        configs.forEach { (path, body) ->
            server.createContext(path) { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun load(path: String) = runBlocking {
        VpnConfigLoader(OkHttpClient()).loadLocations("http://127.0.0.1:${server.address.port}$path")
    }

    @Test
    fun plainConfigIsOneDefaultLocation() {
        val locations = load("/ok.ovpn")
        assertEquals(listOf("Default"), locations.map { it.name })
        assertTrue(locations[0].ovpn.contains("nobind"))
    }

    @Test
    fun unsafeDirectivesAndEscapingPathsAreRejected() {
        // A comment after an inline block's closing tag still ends the block.
        for (path in listOf("/daemon.ovpn", "/script.ovpn", "/escape.ovpn", "/commented.ovpn")) {
            try {
                load(path)
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted config fails the test.
                fail("$path was accepted")
            } catch (e: IllegalStateException) {
                assertTrue(e.message, e.message!!.startsWith("unsafe VPN config"))
            }
        }
    }
}
