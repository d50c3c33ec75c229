package com.solrivia.app.ui.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.waitMoving
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the provider portal offers on Home (stubs/sites/portal.py). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PortalHomeTest {
    /**
     * An empty rule, so the binding is saved before ActivityScenario starts MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    /** The panel's demo line, owned by a portal binding refreshed with [refreshToken]. */
    private fun portalOwnedLine(refreshToken: String = ""): String = runBlocking {
        StandIns.ensure()
        val account = graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass")
        graph.accounts.upsertXtream(account)
        // The binding lists the account's key as owned, which ties the Home offers to this line;
        // the second test passes its own refresh token.
        graph.portal.save(
            PortalBinding("demo_portal", "https://portal.example", refreshToken = refreshToken, ownedAccountKeys = listOf(account.key)),
        )
        // The key is returned so assertions can compare the guide settings against it.
        account.key
    }

    private fun openHome() {
        // Home sits behind a Later prompt at launch.
        compose.waitUntilAtLeastOneExists(hasText("Later"), 30_000)
        compose.onNodeWithText("Later").performClick()
    }

    @Test
    fun acceptingTheGuideOfferTurnsOnThePortalGuideForTheLine() {
        val key = portalOwnedLine()
        ActivityScenario.launch(MainActivity::class.java).use {
            openHome()
            compose.waitUntilAtLeastOneExists(hasText("Load extra TV guide data?"), 30_000)
            compose.onNodeWithText("Yes, load it").performClick()
            // Accepting must set portalSync to exactly this line's key; waitMoving keeps the
            // looper clock running while the store is written.
            compose.waitMoving { runBlocking { graph.extraEpgStore.data().first() }.portalSync == setOf(key) }
            // The same key is also recorded in portalOffered.
            assertEquals(setOf(key), runBlocking { graph.extraEpgStore.data().first() }.portalOffered)
        }
    }

    @Test
    fun aServiceTheProviderAddedIsOfferedAndAddedFromHome() {
        // The binding carries a refresh token here; the offer to add a service is what this test
        // waits for.
        portalOwnedLine(refreshToken = "rt-family-tv")
        ActivityScenario.launch(MainActivity::class.java).use {
            openHome()
            compose.waitUntilAtLeastOneExists(hasText("Add to my app"), 30_000)
            compose.onNodeWithText("Add to my app").performClick()
            compose.waitMoving { runBlocking { graph.accounts.currentEmby() }?.username == "alice" }
        }
    }
}
