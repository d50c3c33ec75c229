package com.solrivia.app.playback

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.resume.ResumeEntry
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitText
import com.solrivia.app.testing.waitMoving
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 52: a stand-in panel movie in Continue watching goes through PlaybackGateway to the player
 * route; the player records the title as viewed, and leaving it writes the resume point back
 * (ExoPlayer decodes nothing here, so the point is the one it started from).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PlaybackScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    @Test
    fun aContinueWatchingMovieIsRecordedAsViewedAndKeepsItsResumePointOnBack() {
        StandIns.ensure()
        val account = runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
        }
        val key = account.resumeKey("vod", 201)
        runBlocking {
            graph.resume.upsert(
                ResumeEntry(key, "The Lighthouse Keeper", graph.xtream.vodUrl(account, 201, "mp4"), "mp4", null, 1_200_000L, 6_120_000L, 1L),
            )
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText("Later"), 30_000)
            compose.onNodeWithText("Later").performClick()
            compose.awaitText("Continue watching")
            compose.onAllNodesWithText("The Lighthouse Keeper").onFirst().performClick()
            compose.waitMoving { runBlocking { graph.viewHistory.current() }.any { it.streamId == 201 } }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The stop report rewrites the entry (a later updatedAt) at the position it started from.
            compose.waitMoving { runBlocking { graph.resume.current() }.single().updatedAt > 1L }
            assertEquals(1_200_000L, runBlocking { graph.resume.positionFor(key) })
        }
    }
}
