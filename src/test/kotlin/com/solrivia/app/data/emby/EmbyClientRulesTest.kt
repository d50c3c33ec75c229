/*
 * Pins EmbyClient's rules for turning a typed server address into one base URL and for deciding
 * whether a 401 should sign the account out.
 */
package com.solrivia.app.data.emby

import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.EmbyAccount
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmbyClientRulesTest {
    private val client =
        EmbyClient(OkHttpClient(), Json, AccountsStore(ApplicationProvider.getApplicationContext(), Json))

    @Test
    fun typedAddressesBecomeOneCanonicalBase() {
        // No scheme means https. The host is lowercased, port 443 is dropped, and /emby is removed
        // together with its trailing slash.
        assertEquals("https://emby.example", client.normalizeServer("  Emby.Example:443/emby/ "))
        // The scheme is lowercased but the path keeps its case, and 8096 stays because it is not
        // http's default port.
        assertEquals("http://10.0.0.2:8096/Media", client.normalizeServer("HTTP://10.0.0.2:8096/Media/"))
        assertEquals("http://host", client.normalizeServer("http://HOST:80"))
        // User info and a non-default port are kept, and only the host is lowercased.
        assertEquals("https://User@host:8920", client.normalizeServer("https://User@Host:8920"))
    }

    @Test
    fun a401FromBeforeANewTokenDoesNotSignOut() {
        val acc = EmbyAccount("https://emby.example", "u1", "t1")
        val before = EmbyClient.Breaker()
        client.acceptReplacementToken()
        // A Breaker made before acceptReplacementToken does not sign out on its 401, while one
        // with epoch 1 does.
        assertFalse(client.reject(acc, before))
        assertTrue(client.reject(acc, EmbyClient.Breaker(epoch = 1L)))
    }
}
