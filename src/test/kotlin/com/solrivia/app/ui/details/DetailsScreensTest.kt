package com.solrivia.app.ui.details

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.solrivia.app.MainActivity
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.ui.nav.MovieDetailsRoute
import com.solrivia.app.ui.nav.TrailerRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The series screen over the stand-in panel and Emby server, and favouriting from
 * the details screens; a movie's trailer opens the trailer screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DetailsScreensTest {
    /**
     * This rule launches MainActivity before each test, so the graph can be taken from
     * rule.activity.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val graph get() = getAppGraph(rule.activity)

    private fun panelAccount(): XtreamAccount {
        StandIns.ensure()
        return runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
        }
    }

    /**
     * True when any node shows exactly this text; used as the condition in waitUntil polls.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reduces the favourites to source and id pairs, so assertions need not build whole entries.
     */
    private fun favoriteTitles() = runBlocking { graph.favorites.currentTitles() }.map { it.source to it.id }

    @Test
    fun anEmbySeriesShowsItsSeasonsAndEpisodes() {
        StandIns.ensure()
        runBlocking { graph.emby.loginDirect("http://127.0.0.1:18096", "alice", "wonderland1") }
        rule.runOnUiThread {
            // Series 300 from the emby source, with no account key.
            rule.activity.setContent { SeriesScreen(graph, rememberNavController(), "emby", null, "300") }
        }
        // Alice has played the first two episodes, so the screen opens on season 1.
        rule.waitUntil(30_000) { shown("First Light") && shown("Season 1") }
        // Season 1 alone may match more than one node, so the clickable one is chosen; the click
        // opens a list where the unselected season starts with ○.
        rule.onNode(hasText("Season 1") and hasClickAction()).performClick()
        rule.waitUntil(10_000) { shown("○  Season 2") }
        rule.onNodeWithText("○  Season 2").performClick()
        // Season 2's episodes replace those of season 1, so First Light must disappear.
        rule.waitUntil(10_000) { shown("New Keeper") && !shown("First Light") }
    }

    @Test
    fun favouritingAnXtreamSeriesPutsItInTheFavourites() {
        val acc = panelAccount()
        rule.runOnUiThread {
            // The xc source needs the account key to find the panel that holds series 301.
            rule.activity.setContent { SeriesScreen(graph, rememberNavController(), "xc", acc.key, "301") }
        }
        // get_series_info's plot; its episodes are keyed by a blank literal and so dropped.
        rule.waitUntil(30_000) { shown("Life and work in a small fishing port.") && shown("☆ Add favorite") }
        rule.onNodeWithText("☆ Add favorite").performClick()
        rule.waitUntil(10_000) { shown("★ In favorites") }
        // The favourite is stored as XTREAM_SERIES with id 301.
        assertTrue((SourceKind.XTREAM_SERIES to "301") in favoriteTitles())
    }

    @Test
    fun favouritingAMovieFromItsDetailsPutsItInTheFavourites() {
        val acc = panelAccount()
        // pendingDetail hands the item over before composition, since the screen receives only the
        // graph and a controller.
        graph.playbackGateway.pendingDetail =
            ContentItem(SourceKind.XTREAM_VOD, "201", "The Lighthouse Keeper", sourceAccountId = acc.key)
        rule.runOnUiThread {
            rule.activity.setContent { MovieDetailsScreen(graph, rememberNavController()) }
        }
        rule.waitUntil(30_000) { shown("☆ Favorite") }
        rule.onNodeWithText("☆ Favorite").performClick()
        // The button label switches once the favourite is saved; the store is then checked
        // directly.
        rule.waitUntil(10_000) { shown("★ Favorited") }
        assertTrue((SourceKind.XTREAM_VOD to "201") in favoriteTitles())
    }

    @Test
    fun anEmbyMoviesTrailerButtonOpensTheTrailerScreen() {
        StandIns.ensure()
        runBlocking { graph.emby.loginDirect("http://127.0.0.1:18096", "alice", "wonderland1") }
        graph.playbackGateway.pendingDetail = ContentItem(SourceKind.EMBY_MOVIE, "101", "The Long Orbit")
        lateinit var nav: NavHostController
        rule.runOnUiThread {
            rule.activity.setContent {
                nav = rememberNavController()
                NavHost(nav, "moviedetails") {
                    // Both routes are built with the app's own route builders, so the trailer's
                    // videoId argument is parsed as it is in the app.
                    composable("moviedetails", content = MovieDetailsRoute(graph, nav))
                    composable("trailer/{videoId}", content = TrailerRoute(nav))
                }
            }
        }
        rule.waitUntil(30_000) { shown("Trailer") }
        // The meta line leaves out what the server doesn't give (no rating) instead of "null".
        assertTrue(rule.onAllNodesWithText("null", substring = true).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Trailer").performClick()
        rule.waitUntil(10_000) { nav.currentBackStackEntry?.arguments?.getString("videoId") == "aqz-KE-bpKQ" }
    }
}
