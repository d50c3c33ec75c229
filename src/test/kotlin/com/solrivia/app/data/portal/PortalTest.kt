/*
 * Tests two portal helpers. PortalAdditionsFinder picks the services in a pairing response that
 * are not installed yet. PortalStore keeps a dismissal only for the binding it was shown for. The
 * finder receives a key function for Xtream lines, the installed keys built in the same form, the
 * installed CloudTV accounts, and a flag for an existing Emby login.
 */
package com.solrivia.app.data.portal

import com.solrivia.app.core.AppJson
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.provider.PairCloudTv
import com.solrivia.app.data.provider.PairEmby
import com.solrivia.app.data.provider.PairResponse
import com.solrivia.app.data.provider.PairXtream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PortalTest {
    @Test
    fun onlyServicesNotInstalledYetAreOffered() {
        val response = PairResponse(
            name = "Prov",
            xtreams = listOf(PairXtream("http://a.example", "u1", "p"), PairXtream("http://b.example", "u2", "p", label = "Sports")),
            emby = PairEmby(serverUrl = "https://emby.example", username = "e"),
            cloudtvs = listOf(PairCloudTv(serviceId = "s1", productId = 7, username = "c", password = "p")),
        )
        val installedCloudTv = listOf(CloudTvAccount("s1", "", "", "", "", 0, ""))
        // The key lambda joins server and username with a bar, matching the installed entry, so
        // panel a with u1 is skipped. CloudTV s1 already has an account and is left out. Emby is
        // offered because hasEmby is false.
        val found = PortalAdditionsFinder.find(response, { s, u -> "$s|$u" }, setOf("http://a.example|u1"), installedCloudTv, hasEmby = false)
        // Each id is prefixed by its kind, giving xtream|server|user and emby|server|user.
        assertEquals(listOf("xtream|http://b.example|u2", "emby|https://emby.example|e"), found.map { it.id })
        // The signature ignores order, so the same additions in another order give the same
        // signature.
        assertEquals(PortalAdditionsFinder.signature(found), PortalAdditionsFinder.signature(found.reversed()))
    }

    @Test
    fun dismissingAdditionsSticksToTheBindingItWasShownFor() = runBlocking {
        val store = PortalStore(RuntimeEnvironment.getApplication(), AppJson.json)
        val binding = PortalBinding("p1", "https://portal.example", deviceToken = "t")
        store.save(binding)
        // A dismissal for a different fingerprint is ignored, and dismissedAdditions stays empty.
        store.dismissAdditions("another-fingerprint", "sig-0")
        assertEquals("", store.currentNow()!!.dismissedAdditions)
        store.dismissAdditions(binding.fingerprint, "sig-1")
        assertEquals("sig-1", store.currentNow()!!.dismissedAdditions)
        // clear() removes the binding entirely, so currentNow returns null.
        store.clear()
        assertEquals(null, store.currentNow())
    }
}
