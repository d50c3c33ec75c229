/*
 * Checks search two ways: SearchViewModel finds a movie in the local catalog copy once the account
 * is saved and its catalog ensured, and the TV Search screen finds a channel by part of its name,
 * favourites it through the Menu key and reports an empty result. The screen test depends on
 * order: a first query starts loading the line's channel index, and only once cachedSearchIndex is
 * set does the partial name query run against it.
 */
package com.solrivia.app.ui.search

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitText
import com.solrivia.app.testing.press
import com.solrivia.app.testing.waitMoving
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Search finds a movie of the stand-in panel, and the Search screen finds its channels. */
@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Pumps the main looper until done() holds, failing after 30 s. Each pass advances the looper
     * clock 20 ms and also sleeps 20 ms of real time, so both delayed posts on the looper and work
     * on other threads can finish.
     */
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
        // The query is passed with debounce = false; awaitMain then waits for loading to end with
        // results.
        model.onQueryChange("lighthouse", debounce = false)
        awaitMain("the movie") { !model.loading && model.items.isNotEmpty() }
        assertTrue(model.items.any { it.title == "The Lighthouse Keeper" })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun theSearchScreenFindsAChannelByPartOfItsNameAndFavouritesIt() {
        StandIns.ensure()
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        val key = runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }.key
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Later")
            compose.onNodeWithText("Later").performClick()
            compose.waitUntilAtLeastOneExists(hasContentDescription("Search"), 30_000)
            // The rail's Search entry is triggered by its semantics click action, not by a touch.
            compose.onNodeWithContentDescription("Search").performSemanticsAction(SemanticsActions.OnClick)
            // The first search of a line starts loading its list; the next one looks in it.
            compose.onNode(hasSetTextAction()).performTextReplacement("zzqx")
            // Polls the line's live source until its search index is cached; a query typed before
            // that only starts the load.
            compose.waitMoving { runBlocking { graph.liveSourceFor(key) }.cachedSearchIndex() != null }
            // Part of a name, lower-case, is enough: "harbour ne" has to find Harbour News 24.
            compose.onNode(hasSetTextAction()).performTextReplacement("harbour ne")
            compose.awaitText("Harbour News 24")
            // On the channel, Menu offers to favourite it.
            compose.onNode(hasText("Harbour News 24") and hasClickAction()).performSemanticsAction(SemanticsActions.RequestFocus)
            compose.press(Key.Menu)
            compose.awaitText("Add to Favorites")
            compose.onNodeWithText("Add to Favorites").performClick()
            // Confirms in the favourites store that stream 101 was added, then waits for the row's
            // label to change.
            compose.waitMoving { runBlocking { graph.favorites.channels.first() }.any { it.streamId == 101 } }
            compose.awaitText("★ demo")
            compose.onNode(hasSetTextAction()).performTextReplacement("zzqx")
            // The same non-matching query now gives the empty-result message with the query
            // quoted.
            compose.awaitText("Nothing matches “zzqx”")
        }
    }
}
