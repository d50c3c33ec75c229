/*
 * Drives the real settings route and its view model against the app graph, hosted in a bare
 * ComponentActivity. openSettings puts the route in a NavHost beside an empty setup destination
 * and can open a page by its title; await pumps the main looper and Compose until a condition
 * holds; shown checks for visible text. Each test seeds the graph's stores first, acts through the
 * screen, then checks the stores, not only the UI.
 */
package com.solrivia.app.ui.settings

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.AppGraph
import com.solrivia.app.data.history.ViewedTitle
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.ui.nav.SettingsRoute
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Settings through the real screen and view model on the real graph. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SettingsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * One graph per test instance; state saved through it persists only as long as the app does.
     */
    private val graph: AppGraph = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    /** The settings route in a NavHost (setup is where sign-out everywhere lands). */
    private fun openSettings(page: String? = null) {
        // The activity is built and moved through its lifecycle by Robolectric; the empty compose
        // rule only finds its nodes.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "settings") {
                composable("settings", content = SettingsRoute(graph, nav))
                // The empty setup destination gives navigation to setup somewhere to go.
                composable("setup") {}
            }
        }
        // The page title can appear more than once, so the first match is scrolled to and clicked.
        if (page != null) rule.onAllNodesWithText(page)[0].performScrollTo().performClick()
    }

    // Work runs on the main looper and on IO threads; idle until the condition holds.
    private fun await(what: String, done: () -> Boolean) {
        // Fails after 20 s. Each pass runs the looper's queued work, lets Compose settle, then
        // sleeps 20 ms for work on IO threads.
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * True when any node shows the text; with substring, any node whose text contains it.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun clearCacheShowsTheSizeAndEmptiesTheCache() {
        val file = File(ApplicationProvider.getApplicationContext<App>().cacheDir, "tmdb-meta/poster.json")
        file.parentFile!!.mkdirs()
        // 300_000 bytes in a subfolder of the cache directory, so the General page has a size to
        // show and the clear a file to remove.
        file.writeBytes(ByteArray(300_000))
        openSettings("General")
        await("cache size") { shown("Posters and guides use", substring = true) }

        rule.onNodeWithText("Clear cache").performScrollTo().performClick()
        // The trailing space matches the start of the result message, not only the button.
        await("cleared") { shown("Cleared ", substring = true) }
        assertFalse(file.exists())
    }

    @Test
    fun removingAnXtreamAccountDropsItsData() {
        StandIns.ensure()
        val account = runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also {
                graph.accounts.upsertXtream(it)
                // Seeds a recent channel and a hidden channel under the account's key, so the
                // removal can be checked to drop data kept outside the account list.
                graph.recentChannels.record(RecentChannel(it.key, 101, "Harbour News 24", lastWatchedAt = 1_000L))
                graph.parental.setChannelHidden(ChannelRef(it.key, 101), true)
            }
        }
        openSettings()
        // The account row counts as loaded once its status text mentions connections.
        await("account status") { shown("connections", substring = true) }

        rule.onNodeWithText("Remove").performScrollTo().performClick()
        rule.onNodeWithText("Confirm removal").performClick()
        // Waits for the account to go first, then for its data, since the two are cleared in
        // separate stores.
        await("removal") { runBlocking { graph.accounts.currentXtreamAccounts() }.none { it.key == account.key } }
        await("its data") {
            runBlocking {
                graph.recentChannels.current().none { it.accountKey == account.key } &&
                    graph.parental.hidden.first().none { it.accountKey == account.key }
            }
        }
    }

    private fun addDemoAccount() = runBlocking {
        graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
    }

    @Test
    fun liveFormatSwitchesToHls() {
        StandIns.ensure()
        val account = addDemoAccount()
        openSettings()
        rule.onNodeWithText("HLS").performScrollTo().performClick()
        // Choosing HLS saves the account's liveFormat as m3u8.
        await("format saved") { runBlocking { graph.accounts.findXtream(account.key) }?.liveFormat == "m3u8" }
        // Removes the account again at the end.
        runBlocking { graph.accounts.removeXtream(account.key) }
    }

    @Test
    fun clearWatchHistoryEmptiesIt() {
        runBlocking {
            // The history is seeded directly and checked non-empty first, so the empty result
            // after clearing proves the clear.
            graph.viewHistory.record(ViewedTitle("acct", "vod", 7, title = "Night Train", viewedAt = 1_000L))
        }
        assertTrue(runBlocking { graph.viewHistory.current() }.isNotEmpty())
        openSettings("Privacy")

        rule.onNodeWithText("Clear watch history").performScrollTo().performClick()
        await("cleared") { shown("Watch history cleared.") }
        assertEquals(emptyList<ViewedTitle>(), runBlocking { graph.viewHistory.current() })
    }

    @Test
    fun settingAParentalPinStoresIt() {
        openSettings("Parental controls")
        rule.onNodeWithText("Set PIN").performScrollTo().performClick()
        await("PIN dialog") { shown("Enter a new 4-digit PIN") }
        // The four digits are entered twice by tapping the keypad buttons.
        repeat(2) { "1234".forEach { d -> rule.onNodeWithText(d.toString()).performClick() } }

        await("PIN stored") { runBlocking { graph.parental.verifyPin("1234") } }
        // Only the entered PIN verifies; a different one is refused.
        assertFalse(runBlocking { graph.parental.verifyPin("4321") })
        await("status") { shown("PIN set.") }
    }
}
