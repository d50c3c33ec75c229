package com.solrivia.app.ui.library

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.solrivia.app.MainActivity
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.ui.nav.EmbyCollectionRoute
import com.solrivia.app.ui.nav.EmbyLibraryRoute
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Xtream movie and series lists of the stand-in panel, by category and by genre;
 * an Emby movie library's rail leads to its collections.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun show(kind: String): String {
        StandIns.ensure()
        val graph = getAppGraph(rule.activity)
        val acc = runBlocking {
            // verify returns the account and upsertXtream stores it before the screen is composed;
            // acc.key is what ties the screen to this saved account.
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
        }
        rule.runOnUiThread {
            // setContent replaces the activity's UI, so it runs on the UI thread through
            // runOnUiThread.
            rule.activity.setContent { LibraryScreen(graph, rememberNavController(), kind, acc.key) }
        }
        return acc.key
    }

    /**
     * True when one or more nodes carry exactly this text; unlike onNodeWithText, it does not fail
     * on zero or several matches, so it can be polled inside waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theMovieListPagesThePanelsCatalogAndACategoryNarrowsIt() {
        show("xc_vod")
        rule.waitUntil(30_000) { shown("The Lighthouse Keeper") && shown("Ocean Floor") && shown("Documentaries") }
        rule.onNodeWithText("Documentaries").performSemanticsAction(SemanticsActions.OnClick)
        // The narrowed list must both drop a title from outside Documentaries and show one inside
        // it, so an unchanged list or an empty one fails the wait.
        rule.waitUntil(30_000) { !shown("The Lighthouse Keeper") && shown("Salt and Stone") }
    }

    @Test
    fun theSeriesGenreFilterKeepsOnlyThatGenre() {
        show("xc_series")
        rule.waitUntil(30_000) { shown("Harbour Lights") && shown("Genre: Any") }
        // The genre options appear only once the picker opens, so the test waits for "Reality"
        // before clicking it.
        rule.onNodeWithText("Genre: Any").performClick()
        rule.waitUntil(10_000) { shown("Reality") }
        rule.onNodeWithText("Reality").performClick()
        rule.waitUntil(30_000) { !shown("Harbour Lights") && shown("The Weekend Garden") }
    }

    @Test
    fun anEmbyMovieLibraryPinsCollectionsAboveItsGenresAndOpensOne() {
        StandIns.ensure()
        val graph = getAppGraph(rule.activity)
        runBlocking { graph.emby.loginDirect("http://127.0.0.1:18096", "alice", "wonderland1") }
        rule.runOnUiThread {
            rule.activity.setContent {
                val nav = rememberNavController()
                // The start route "embylib/1" fills the parentId argument with 1, so the screen
                // opens on that library.
                NavHost(nav, "embylib/1") {
                    composable("embylib/{parentId}", content = EmbyLibraryRoute(graph, nav))
                    composable("embycollection/{id}", content = EmbyCollectionRoute(graph, nav))
                }
            }
        }
        // Collections lead the rail, then the library's genres by name.
        rule.waitUntil(30_000) { shown("▦ Collections") && shown("Adventure") }
        rule.onNodeWithText("▦ Collections").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(30_000) { shown("The Long Orbit Collection") }
        // Clicking the collection navigates through the "embycollection/{id}" route registered
        // above.
        rule.onNodeWithText("The Long Orbit Collection").performSemanticsAction(SemanticsActions.OnClick)
        // The collection is a grid of its two films, with no rail.
        rule.waitUntil(30_000) { shown("The Long Orbit II: Return") && !shown("▦ Collections") }
    }
}
