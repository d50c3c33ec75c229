/*
 * Unit tests for ProviderPairClient and SlugResolverClient over fakeHttp, which captures the
 * outgoing request and returns a canned reply. They check four things: how the portal address and
 * code are normalised into an HTTPS device-pair POST, how the JSON reply is read into services,
 * which refresh replies count as revoked, and that provider codes are refused when the build lacks
 * a key algorithm.
 */
package com.solrivia.app.data.provider

import com.solrivia.app.BuildConfig
import com.solrivia.app.core.AppJson
import com.solrivia.app.core.Outcome
import com.solrivia.app.testing.Canned
import com.solrivia.app.testing.fakeHttp
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    private val device = PairDeviceInfo("dev-1", "Maker TV", "0.1.54")

    @Test
    fun pairingSendsTheCodeOverHttpsAndReadsTheServices() = runBlocking {
        var sent = ""
        val client = ProviderPairClient(
            fakeHttp { req ->
                sent = req.url.toString() + " " + Buffer().also { req.body!!.writeTo(it) }.readUtf8()
                Canned(
                    200,
                    """{"portalId":"p1","xtream":{"server":"http://panel.example","username":"u","password":"p"},
                       "emby":{"serverUrl":"https://emby.example","username":"e","password":"pw"},
                       "sync":{"deviceToken":"t","syncBase":"https://sync.example"},"refreshToken":"r"}""",
                )
            },
            AppJson.json,
        )
        // The host has a trailing slash and the code is padded with spaces. The request goes over
        // https to the device-pair path, with the code trimmed to 1234 and the device id in the
        // JSON body.
        val r = (client.pair("portal.example/", " 1234 ", device) as Outcome.Ok).value
        assertTrue(sent.startsWith("https://portal.example/api/v1/device-pair "))
        assertTrue(sent.contains("\"code\":\"1234\"") && sent.contains("\"deviceId\":\"dev-1\""))
        assertEquals("https://emby.example", r.emby!!.serverUrl)
        // allXtreams includes the single xtream object of the reply, so one line still yields a
        // one-item list.
        assertEquals(listOf("u"), r.allXtreams().map { it.username })
        assertEquals("https://sync.example", client.syncOf(r)!!.syncBase)
        // An explicit http portal address is refused with an error rather than used.
        assertTrue(client.pair("http://portal.example", "1234", device) is Outcome.Err)
    }

    @Test
    fun aRefreshAnsweredWithRevokedTrueMarksTheDeviceRevoked() = runBlocking {
        val revoked = ProviderPairClient(fakeHttp { Canned(401, """{"revoked":true}""") }, AppJson.json)
        val err = revoked.refresh("https://portal.example", "r", device) as Outcome.Err
        assertTrue((err.cause as PortalHttpException).revoked)
        assertEquals(ProviderPairClient.REVOKED_MESSAGE, err.message)
        // revokedIn counts only a JSON boolean true; the string true does not count.
        assertFalse(revoked.revokedIn(401, """{"revoked":"true"}"""))
        val unknown = ProviderPairClient(fakeHttp { Canned(404, "") }, AppJson.json)
        // A 404 on pairing maps to the expired-or-used code message.
        assertEquals("Code not recognized (expired or already used)", (unknown.pair("https://p.example", "1", device) as Outcome.Err).message)
    }

    @Test
    fun providerCodesStopWhereThisBuildHasNoKeyAlgorithm() = runBlocking {
        // With this build's RESOLVER_PUBKEY the client reports isEnabled false, and resolve
        // returns an error even though the fake server would answer 200.
        val slugs = SlugResolverClient(fakeHttp { Canned(200, "{}") }, AppJson.json, "https://resolver.example", BuildConfig.RESOLVER_PUBKEY)
        assertFalse(slugs.isEnabled)
        assertEquals("Provider codes aren't set up in this build", (slugs.resolve("prov-abc") as Outcome.Err).message)
    }
}
