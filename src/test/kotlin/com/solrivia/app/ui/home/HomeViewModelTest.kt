package com.solrivia.app.ui.home

import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.getAppGraph
import com.solrivia.app.data.resume.ResumeEntry
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitMain
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home loads an Xtream account's content, and a Recently viewed or Continue watching tile can be removed. */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    @Test
    fun homeLoadsTheXtreamAccountAndRemovesARecentlyViewedTile() {
        StandIns.ensure()
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        val acc = runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also {
                graph.accounts.upsertXtream(it)
                // Seeds a recent channel for stream 101 under this account, so Recently viewed has
                // exactly one tile to remove.
                graph.recentChannels.record(RecentChannel(it.key, 101, "Harbour News 24", lastWatchedAt = 1_000L))
            }
        }
        val model = HomeViewModel(graph)
        // Waits for both conditions: loading has cleared and at least one panel section exists.
        awaitMain("home content") { !model.loading && model.content?.xtreamSections?.isNotEmpty() == true }
        // single fails if more than one panel section was built.
        val section = model.content!!.xtreamSections.single()
        assertEquals(acc.key, section.accountKey)
        assertTrue(section.hasLive)

        awaitMain("recently viewed") { model.recentlyViewed.isNotEmpty() }
        val tile = model.recentlyViewed.single().item
        assertEquals("101", tile.id)
        // inContinue = false removes the tile from Recently viewed, which must delete the stored
        // recent channel.
        model.remove(tile, inContinue = false)
        awaitMain("removal") { runBlocking { graph.recentChannels.current() }.isEmpty() }
        // The model's own list must be empty as well.
        assertEquals(emptyList<Any>(), model.recentlyViewed)
        // The removal's sync tombstone would outlive this test in the shared store; settle it.
        runBlocking { graph.recentChannels.applyPulled(graph.recentChannels.tombstones()) { list, _ -> list } }
    }

    @Test
    fun aContinueWatchingMovieIsRemovedWithItsResumePoint() {
        StandIns.ensure()
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        val key = runBlocking {
            val acc = graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
            // The resume key ties stream 201 to the account; a position of 1,200,000 of 6,120,000
            // ms with updatedAt 1 puts the movie on Continue watching.
            acc.resumeKey("vod", 201).also { key ->
                graph.resume.upsert(
                    ResumeEntry(key, "The Lighthouse Keeper", graph.xtream.vodUrl(acc, 201, "mp4"), "mp4", null, 1_200_000L, 6_120_000L, 1L),
                )
            }
        }
        val model = HomeViewModel(graph)
        // Reads the continue row's items from the latest content, or an empty list when there is
        // none yet.
        fun continueRow() = model.content?.rows?.firstOrNull { it.key == "continue" }?.items.orEmpty()
        // Steps of 100 ms let the model's delays end while waiting for the row.
        awaitMain("continue watching", Duration.ofMillis(100)) { continueRow().any { it.title == "The Lighthouse Keeper" } }
        // inContinue = true removes the tile from Continue watching, which must also clear the
        // stored resume point.
        model.remove(continueRow().single { it.title == "The Lighthouse Keeper" }, inContinue = true)
        awaitMain("removal", Duration.ofMillis(100)) { runBlocking { graph.resume.positionFor(key) } == null }
        // The row itself has to drop the movie too, not just the store.
        assertTrue(continueRow().none { it.title == "The Lighthouse Keeper" })
    }
}
