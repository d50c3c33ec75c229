/*
 * Signs in to an Emby server directly and through Emby Connect with EmbyClient, then checks what
 * AccountsStore keeps. The tests cover the saved account and Connect session, library paging and
 * item details, and what happens when a stored token is rejected. Every test shares one
 * OkHttpClient and AccountsStore, and StandIns.ensure runs before each one.
 */
package com.solrivia.app.data.emby

import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.core.AppJson
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.ConnectSession
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Emby sign-in and libraries against the stand-in Emby server (stubs/emby_server.py) and Emby Connect. */
@RunWith(RobolectricTestRunner::class)
class EmbyStandInTest {
    private val http = OkHttpClient()
    private val accounts = AccountsStore(ApplicationProvider.getApplicationContext(), AppJson.json)
    private val client = EmbyClient(http, AppJson.json, accounts)

    @Before
    fun standIns() = StandIns.ensure()

    @Test
    fun directSignInSavesTheServersAccountAndAWrongPasswordIsRefused() = runBlocking {
        val before = accounts.currentEmby()
        // assertThrows takes a non-suspending block, so the suspend call is wrapped in its own
        // runBlocking.
        val refused = assertThrows(HttpException::class.java) {
            runBlocking { client.loginDirect(SERVER, "alice", "not-her-password") }
        }
        assertEquals(401, refused.code())
        // A refused sign-in leaves the stored Emby account as it was.
        assertEquals(before, accounts.currentEmby())

        // The address carries /emby/ and the user name has spaces around it, yet the saved base is
        // SERVER and the login is trimmed.
        val account = client.loginDirect("$SERVER/emby/", " alice ", "wonderland1")
        assertEquals(SERVER, account.serverUrl)
        assertEquals(Triple(ALICE, "alice", "alice"), Triple(account.userId, account.username, account.login))
        assertTrue(account.accessToken.isNotBlank())
        // No pin for a plain-http server, and NoSecretBox seals nothing, so no password is kept.
        assertNull(account.trustedCertPin)
        assertNull(account.credentialsSealed)
        assertEquals(account, accounts.currentEmby())
    }

    @Test
    fun aLibraryPagesByNameAndAnItemCarriesItsDetails() = runBlocking {
        client.loginDirect(SERVER, "alice", "wonderland1")
        assertEquals(listOf("Movies", "TV Shows", "Collections"), client.views().map { it.name })
        // startIndex 0 with limit 2 returns the first two movies by name, while totalRecordCount
        // still reports all 6.
        val page = client.itemsIn(parentId = "1", includeItemTypes = "Movie", startIndex = 0, limit = 2)
        assertEquals(6, page.totalRecordCount)
        assertEquals(listOf("Deep Blue Field", "Harvest Moon Road"), page.items.map { it.name })
        assertEquals("A year among the seagrass meadows of the Atlantic coast.", page.items[0].overview)

        val movie = client.item("101")
        assertEquals("The Long Orbit" to 2019, movie.name to movie.year)
        assertEquals(listOf("Science Fiction", "Drama"), movie.genres)
        assertEquals(
            listOf("Mara Quinlan" to "Commander Hale", "Theo Brandt" to "Dr. Ruiz", "Lena Vogt" to ""),
            movie.people.map { it.name to it.role },
        )
        assertEquals(listOf("Official Trailer"), movie.remoteTrailers.map { it.name })
        assertEquals(listOf("The Long Orbit - Teaser"), client.localTrailers("101").map { it.name })
        // The position is in ticks at 10 000 000 per second, so 40 min gives 40 × 60 × 10 000 000
        // = 24 000 000 000.
        assertEquals(40L * 60 * 10_000_000, client.item("102").userData!!.positionTicks)
        val httpError = assertThrows(HttpException::class.java) { runBlocking { client.item("999") } }
        assertEquals(404, httpError.code())
    }

    @Test
    fun aConnectPinConfirmedOnTheWebSignsInToTheChosenServer() = runBlocking {
        val pin = client.connectCreatePin()
        // The PIN carries the device id that AccountsStore holds.
        assertEquals(accounts.deviceId(), pin.deviceId)
        assertFalse(client.connectPinStatus(pin).isConfirmed)
        // Before confirmation the status is unconfirmed, and authenticating with the PIN fails.
        assertThrows(HttpException::class.java) { runBlocking { client.connectPinAuthenticate(pin) } }

        confirmOnTheConnectWebsite(pin.pin)
        assertTrue(client.connectPinStatus(pin).isConfirmed)
        val auth = client.connectPinAuthenticate(pin)
        assertEquals(CONNECT_ALICE, auth.user!!.id)

        val servers = client.connectServers(auth)
        assertEquals(listOf("Stand-in Emby"), servers.map { it.name })
        // serverChoicesFor lists two addresses for the one server with SERVER first, and the
        // exchange uses that first choice and its access key.
        val choices = serverChoicesFor(servers)
        assertEquals(listOf(SERVER, "http://localhost:18096"), choices.map { it.address })
        val account = client.connectExchange(choices[0].address, choices[0].accessKey, auth)
        assertEquals(SERVER to ALICE, account.serverUrl to account.userId)
        // The exchange stores both the server account and the Connect session.
        assertEquals(account, accounts.currentEmby())
        assertEquals(ConnectSession(CONNECT_ALICE, auth.accessToken), accounts.currentConnectSession())
        assertEquals("Movies", client.views().first().name)
    }

    @Test
    fun connectSignInTakesAnEmailInAnyCaseAndRefusesAWrongPassword() = runBlocking {
        // The email matches regardless of case. The refused attempt below uses the Connect user
        // name instead, and its wrong password gets a 401.
        val auth = client.connectAuthenticate("ALICE@example.com", "orbit-42")
        assertEquals(CONNECT_ALICE to "alice.connect", auth.user!!.id to auth.user!!.name)
        assertEquals(listOf(SERVER), client.connectServers(auth).map { it.url })
        val refused = assertThrows(HttpException::class.java) {
            runBlocking { client.connectAuthenticate("alice.connect", "orbit-41") }
        }
        assertEquals(401, refused.code())
    }

    @Test
    fun aRejectedTokenSignsOutAndTheSavedLoginSignsBackInOrIsBlockedWhenRefused() = runBlocking {
        // This SecretBox seals by adding a prefix and opens by removing it, so the client keeps
        // credentials it can read back to sign in again.
        val box = object : SecretBox {
            override fun seal(plain: String) = "sealed:$plain"
            override fun open(sealed: String) = Unsealed.Opened(sealed.removePrefix("sealed:"))
        }
        val client = EmbyClient(http, AppJson.json, accounts, secrets = box)
        val account = client.loginDirect(SERVER, "alice", "wonderland1")
        // After a token the server rejects is saved, the next call throws EmbySignedOutException
        // with canSignInAgain set, because sealed credentials are stored.
        accounts.saveEmby(account.copy(accessToken = "expired"))
        assertTrue(assertThrows(EmbySignedOutException::class.java) { runBlocking { client.views() } }.canSignInAgain)
        assertEquals(EmbyAuthState(signedOut = true, canSignInAgain = true), client.authState.first())

        // signInAgain uses the sealed login. On success authState returns to its default and views
        // work again.
        assertEquals(EmbyReSignInResult.Ok, client.signInAgain())
        assertEquals(EmbyAuthState(), client.authState.first())
        assertEquals(3, client.views().size)

        // Now the sealed password is wrong, so signInAgain is Refused and stores untilMs as
        // reSignInBlockedUntilMs. A further call then returns Blocked with that same time.
        val wrong = accounts.currentEmby()!!.copy(accessToken = "expired", credentialsSealed = client.sealCredentials("alice", "old"))
        accounts.saveEmby(wrong)
        assertThrows(EmbySignedOutException::class.java) { runBlocking { client.views() } }
        val refused = client.signInAgain() as EmbyReSignInResult.Refused
        assertEquals(refused.untilMs, accounts.currentEmby()!!.reSignInBlockedUntilMs)
        assertEquals(EmbyReSignInResult.Blocked(refused.untilMs), client.signInAgain())
    }

    /** What a person does on the Connect website to approve the PIN the TV shows. */
    private fun confirmOnTheConnectWebsite(pin: String) {
        val form = FormBody.Builder().add("pin", pin).add("nameOrEmail", "alice@example.com").add("rawpw", "orbit-42").build()
        val request = Request.Builder().url("https://connect.emby.media/service/pin/confirm")
            .header("X-Application", "test/1").post(form).build()
        // check throws with the status code if the site does not accept the confirmation, so the
        // test fails at this point.
        http.newCall(request).execute().use { check(it.isSuccessful) { "confirm: ${it.code}" } }
    }

    private companion object {
        /**
         * The base that every direct sign-in and Connect exchange in these tests must end up with.
         */
        const val SERVER = "http://127.0.0.1:18096"
        const val ALICE = "a1b2c3d4e5f60718293a4b5c6d7e8f90"
        const val CONNECT_ALICE = "c0nn3c7a11c3"
    }
}
