package com.solrivia.app.ui.live

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.prefs.PrefsStore
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 26 and 5: the live player lists an Xtream account's categories and channels, and the app
 *  lands on it when the landing page is set to Live. */
@RunWith(RobolectricTestRunner::class)
class LivePlayerTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    private fun awaitMain(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun saveDemoAccount(): String = runBlocking {
        graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }.key
    }

    @Test
    fun liveModelListsCategoriesChannelsAndTheEmptyFavorites() {
        StandIns.ensure()
        val key = saveDemoAccount()
        val model = LivePlayerViewModel(graph, key, null)
        awaitMain("categories") { !model.loading && model.activeChannels.isNotEmpty() }
        assertEquals(listOf("News", "Entertainment", "Sport"), model.categories.map { it.name })
        // The first category is selected on its own and its channels load.
        assertEquals("1", model.selectedCategoryId)
        assertTrue(model.activeChannels.all { it.categoryId == "1" })
        assertTrue(model.activeChannels.any { it.name == "Harbour News 24" })

        model.selectCategory(FAVORITES_CATEGORY)
        assertEquals(emptyList<Any>(), model.activeChannels)
        assertEquals("No favorite channels yet", model.error)
    }

    @Test
    fun landingOnLiveOpensTheLivePlayer() {
        StandIns.ensure()
        saveDemoAccount()
        runBlocking { graph.prefs.setLandingPage("live") }
        try {
            ActivityScenario.launch(MainActivity::class.java)
            // The live player's panels: the fixed rows and the account's categories.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Entertainment").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("All channels").assertExists()
            compose.onNodeWithText("Sport").assertExists()
        } finally {
            runBlocking { graph.prefs.setLandingPage(PrefsStore.LANDING_HOME) }
        }
    }
}
