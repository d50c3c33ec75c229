package com.solrivia.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start-up: the application builds its graph, whose stores and background work are live. */
@RunWith(RobolectricTestRunner::class)
class AppGraphTest {
    @Test
    fun appBuildsItsGraphAndTheGuideWindowFollowsTheSetting() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<App>()
        val graph = getAppGraph(app)
        graph.prefs.setGuideRefreshHours(48)
        assertEquals(48, graph.prefs.guideRefreshHours.first())
        // The graph's collector keeps the refresh window equal to the setting.
        withTimeout(5_000) { while (graph.guideRefreshMs != 48 * 3_600_000L) delay(20) }
    }
}
