package com.solrivia.app.ui.library

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.compose.rememberNavController
import com.solrivia.app.MainActivity
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 47: the Xtream movie and series lists of the stand-in panel, by category and by genre. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun show(kind: String): String {
        StandIns.ensure()
        val graph = getAppGraph(rule.activity)
        val acc = runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
        }
        rule.runOnUiThread {
            rule.activity.setContent { LibraryScreen(graph, rememberNavController(), kind, acc.key) }
        }
        return acc.key
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theMovieListPagesThePanelsCatalogAndACategoryNarrowsIt() {
        show("xc_vod")
        rule.waitUntil(30_000) { shown("The Lighthouse Keeper") && shown("Ocean Floor") && shown("Documentaries") }
        rule.onNodeWithText("Documentaries").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(30_000) { !shown("The Lighthouse Keeper") && shown("Salt and Stone") }
    }

    @Test
    fun theSeriesGenreFilterKeepsOnlyThatGenre() {
        show("xc_series")
        rule.waitUntil(30_000) { shown("Harbour Lights") && shown("Genre: Any") }
        rule.onNodeWithText("Genre: Any").performClick()
        rule.waitUntil(10_000) { shown("Reality") }
        rule.onNodeWithText("Reality").performClick()
        rule.waitUntil(30_000) { !shown("Harbour Lights") && shown("The Weekend Garden") }
    }
}
