package com.solrivia.app.ui.sports

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitText
import com.solrivia.app.testing.waitMoving
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Sports rail entry shows the resolver's day and ties its games to the panel's channels. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SportsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    @Test
    fun sportsShowsTodaysEventsAndMatchesTheNetworkChannel() {
        StandIns.ensure()
        runBlocking { graph.accounts.upsertXtream(graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasText("Later"), 30_000)
            compose.onNodeWithText("Later").performClick()
            compose.waitUntilAtLeastOneExists(hasContentDescription("Sports"), 30_000)
            compose.onNodeWithContentDescription("Sports").performClick()
            // Today: the daily draw (an event, listed after the day's unfinished games), and in
            // Scores the whole day's games, finished or not.
            compose.waitMoving { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Harbour Cup Draw"))
            compose.onNodeWithText("Scores").performClick()
            compose.awaitText("Cliffside Town")
            // Tomorrow's 17:30 kick-off lies past the panel guide's listings, so its network channel
            // stands as the (unconfirmed) match once the guide was read.
            compose.onNodeWithText("Tomorrow").performClick()
            compose.awaitText("▶ Fieldside Sport", 60_000)
        }
    }
}
