package com.solrivia.app.playback

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.resume.ResumeEntry
import com.solrivia.app.getAppGraph
import com.solrivia.app.ui.details.SeriesScreen
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitText
import com.solrivia.app.testing.waitMoving
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * On-demand titles reach the player route through PlaybackGateway and play the
 * stand-ins' files (an MPEG-TS of the item's length), so the position moves and an ending episode
 * offers the next. The rule is v2: its effects run on the test's main thread as on a device (v1 runs
 * them unconfined, so a coroutine resumes on the IO thread that finished its work).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PlaybackScreenTest {
    /**
     * An empty rule launches no activity itself; it attaches to the one ActivityScenario starts,
     * which lets each test seed data before launch.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    @Test
    fun aContinueWatchingMovieIsRecordedAsViewedAndKeepsItsResumePointOnBack() {
        StandIns.ensure()
        val account = runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
        }
        // The resume key ties stream 201 to this account, so the entry seeded below shows on
        // Continue watching for it.
        val key = account.resumeKey("vod", 201)
        runBlocking {
            // Seeds a resume point at 1,200,000 ms (20 min) of 6,120,000 ms (1 h 42 min) with
            // updatedAt 1, so a later stop report can be told apart by a larger updatedAt.
            graph.resume.upsert(
                ResumeEntry(key, "The Lighthouse Keeper", graph.xtream.vodUrl(account, 201, "mp4"), "mp4", null, 1_200_000L, 6_120_000L, 1L),
            )
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText("Later"), 30_000)
            // Launch opens on a prompt offering Later; clicking it moves on to Home.
            compose.onNodeWithText("Later").performClick()
            compose.awaitText("The Lighthouse Keeper")
            // The title can appear on more than one node, so the first one's click action is
            // invoked directly.
            compose.onAllNodesWithText("The Lighthouse Keeper").onFirst().performSemanticsAction(SemanticsActions.OnClick)
            // Playback counts as started once view history holds an entry for stream 201.
            compose.waitMoving { runBlocking { graph.viewHistory.current() }.any { it.streamId == 201 } }
            var rounds = 0
            // Runs about 51 rounds at 100 ms of looper clock each, roughly five seconds, so the
            // playhead moves past the seeded position before leaving.
            compose.waitMoving { ++rounds > 50 }
            // Back goes through the activity's dispatcher, as a remote's back key would.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The stop report rewrites the entry (a later updatedAt) past the point it started from.
            compose.waitMoving { runBlocking { graph.resume.current() }.single().updatedAt > 1L }
            // The stored position must have moved beyond the seeded 1,200,000 ms.
            assertTrue(runBlocking { graph.resume.positionFor(key) }!! > 1_200_000L)
        }
    }

    @Test
    fun playFromAPanelMoviesDetailsOpensThePlayer() {
        StandIns.ensure()
        // Only the panel account is seeded; the movie is reached by navigating.
        runBlocking { graph.accounts.upsertXtream(graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Later")
            compose.onNodeWithText("Later").performClick()
            compose.awaitText("Recently added movies (TV)")
            // The movies entry is picked by its content description rather than by visible text.
            compose.onNodeWithContentDescription("Movies (TV)").performSemanticsAction(SemanticsActions.OnClick)
            compose.awaitText("Northern Rails")
            compose.onAllNodesWithText("Northern Rails").onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.awaitText("Play")
            compose.onNodeWithText("Play").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitMoving { runBlocking { graph.viewHistory.current() }.any { it.streamId == 202 } }
            // Success needs two things: view history records stream 202, and no playback error
            // message is on screen.
            assertEquals(0, compose.onAllNodes(hasText("Couldn't start playback")).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun theEndOfAnEmbyEpisodeOffersTheNextOne() {
        StandIns.ensure()
        runBlocking {
            graph.emby.loginDirect("http://127.0.0.1:18096", "bob", "builder2")
            // Bob stopped "First Light" (45 min) three seconds before its end.
            graph.emby.reportProgress("3111", 2_697_000L, isPaused = true)
        }
        // lateinit because the controller is created inside composition and read only after the
        // screen has settled.
        lateinit var nav: NavHostController
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The series screen and the player under the app's routes.
            scenario.onActivity {
                // Replaces MainActivity's content with a minimal NavHost holding only the series
                // screen and the player, so the route after the back press can be checked.
                it.setContent {
                    nav = rememberNavController()
                    NavHost(nav, "embyshow") {
                        // Series 300 from the emby source, with no account key.
                        composable("embyshow") { SeriesScreen(graph, nav, "emby", null, "300") }
                        composable("player") { PlaybackScreen(graph, nav) }
                    }
                }
            }
            compose.awaitText("First Light")
            // Matches clickable nodes whose text contains the episode title, since the tile label
            // holds more than the title.
            compose.onAllNodes(hasText("First Light", substring = true) and hasClickAction()).onFirst()
                .performSemanticsAction(SemanticsActions.OnClick)
            // 2,697,000 ms is 3 s short of 45 min (2,700,000 ms), so the episode ends almost at
            // once and the Up next countdown appears with the following episode's label.
            compose.awaitText("Up next")
            compose.awaitText("Harbor Lights S1:E2")
            // Back cancels the countdown and stays in the player.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Waits until the Up next overlay is gone.
            compose.waitMoving { compose.onAllNodes(hasText("Up next")).fetchSemanticsNodes().isEmpty() }
            // Back must not pop the route, so the current destination is still player.
            assertEquals("player", nav.currentDestination?.route)
        }
    }
}
