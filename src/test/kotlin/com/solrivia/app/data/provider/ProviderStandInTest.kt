/*
 * Runs ProviderPairClient against the portal that StandIns provides, with StandIns.ensure run
 * before every test. One test pairs with a one-time code and reads the Xtream lines, Emby login,
 * sync settings and branding from the result. It then shows the code cannot be reused and
 * refreshes with the returned token to get the same services and device token back. The other test
 * shows refresh failures telling a revoked device apart from a lapsed account.
 */
package com.solrivia.app.data.provider

import com.solrivia.app.core.AppJson
import com.solrivia.app.core.Outcome
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing with the provider against the stand-in portal (stubs/sites/portal.py, codes in stubs/data/portal.json). */
@RunWith(RobolectricTestRunner::class)
class ProviderStandInTest {
    private val client = ProviderPairClient(OkHttpClient(), AppJson.json)
    private val device = PairDeviceInfo("standin-device", "Test TV", "0.1.54")

    @Before
    fun standIns() = StandIns.ensure()

    @Test
    fun aOneTimeCodePairsOnceAndItsRefreshTokenGetsTheServicesAgain() = runBlocking {
        // The host is given without a scheme, and pairing still succeeds.
        val paired = (client.pair("portal.example", "730264", device) as Outcome.Ok).value
        assertEquals("demo_portal", paired.portalId)
        assertEquals(listOf("demo" to "Harbour Sport"), paired.allXtreams().map { it.username to it.label })
        assertEquals("http://127.0.0.1:18096" to "alice", paired.emby!!.serverUrl to paired.emby!!.username)
        val sync = client.syncOf(paired)!!
        assertEquals("https://portal.example" to "CUST-1002", sync.syncBase to sync.customerRef)
        assertEquals("Harbour TV", client.brandingOf(paired)!!.name)

        // The second attempt uses a full https address with a trailing slash, so this failure
        // comes from the spent code rather than from the address form.
        val again = client.pair("https://portal.example/", "730264", device) as Outcome.Err
        assertEquals("Code not recognized (expired or already used)", again.message)
        val refreshed = (client.refresh("portal.example", paired.refreshToken, device) as Outcome.Ok).value
        // Refreshing keeps the same device token and Emby login.
        assertEquals(sync.deviceToken, client.syncOf(refreshed)!!.deviceToken)
        assertEquals(paired.emby, refreshed.emby)
    }

    @Test
    fun aRevokedDeviceIsToldSoAndALapsedAccountIsNot() = runBlocking {
        // The two refresh tokens get different answers: the revoked device gets the fixed
        // REVOKED_MESSAGE, and its cause has revoked set to true.
        val revoked = client.refresh("portal.example", "rt-old-box", device) as Outcome.Err
        assertEquals(ProviderPairClient.REVOKED_MESSAGE, revoked.message)
        assertTrue((revoked.cause as PortalHttpException).revoked)
        val lapsed = client.refresh("portal.example", "rt-lapsed-box", device) as Outcome.Err
        // The lapsed account gets a 403 with revoked false, so it is not reported as a revoked
        // device.
        assertEquals(403 to false, (lapsed.cause as PortalHttpException).let { it.status to it.revoked })
    }
}
