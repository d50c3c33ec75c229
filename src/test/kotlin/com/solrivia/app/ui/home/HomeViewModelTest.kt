package com.solrivia.app.ui.home

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 4: Home loads an Xtream account's content, and a Recently viewed tile can be removed. */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    // The view model runs on the main looper; idle it until the condition holds.
    private fun awaitMain(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun homeLoadsTheXtreamAccountAndRemovesARecentlyViewedTile() {
        StandIns.ensure()
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        val acc = runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also {
                graph.accounts.upsertXtream(it)
                graph.recentChannels.record(RecentChannel(it.key, 101, "Harbour News 24", lastWatchedAt = 1_000L))
            }
        }
        val model = HomeViewModel(graph)
        awaitMain("home content") { !model.loading && model.content?.xtreamSections?.isNotEmpty() == true }
        val section = model.content!!.xtreamSections.single()
        assertEquals(acc.key, section.accountKey)
        assertTrue(section.hasLive)

        awaitMain("recently viewed") { model.recentlyViewed.isNotEmpty() }
        val tile = model.recentlyViewed.single().item
        assertEquals("101", tile.id)
        model.remove(tile, inContinue = false)
        awaitMain("removal") { runBlocking { graph.recentChannels.current() }.isEmpty() }
        assertEquals(emptyList<Any>(), model.recentlyViewed)
        // The removal's sync tombstone would outlive this test in the shared store; settle it.
        runBlocking { graph.recentChannels.applyPulled(graph.recentChannels.tombstones()) { list, _ -> list } }
    }
}
