package com.solrivia.app.ui.search

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Job 46: search finds a movie of the stand-in panel. (Its channel half waits on data/live: no
 * LiveSource holds a search index yet, so LiveSearch keeps reporting the list as loading.)
 */
@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    private fun awaitMain(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test
    fun searchFindsAMovie() {
        StandIns.ensure()
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        runBlocking {
            val acc = graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass")
            graph.accounts.upsertXtream(acc)
            // Titles are searched in the local catalog copy, which the libraries ingest.
            graph.xtreamCatalog.ensure(acc)
        }
        val model = SearchViewModel(graph)
        model.onQueryChange("lighthouse", debounce = false)
        awaitMain("the movie") { !model.loading && model.items.isNotEmpty() }
        assertTrue(model.items.any { it.title == "The Lighthouse Keeper" })
    }
}
