package com.solrivia.app.ui.live

import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.prefs.PrefsStore
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.ui.common.formatClock
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The live player's guide grid, catch-up playback's URL and the catch-up browser, on the stand-in panel's
 *  "Harbour News 24" (catch-up for 3 days). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class GuideCatchupTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    private fun saveDemoAccount(): String = runBlocking {
        StandIns.ensure()
        graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }.key
    }

    /** The stand-in's schedule for Harbour News 24: its four programmes repeat end to end from
     *  2024-01-01 00:00 UTC. Returns the programme running at [ms], or starting first at or
     *  after it when [startingFrom]. */
    private fun harbourNewsAt(ms: Long, startingFrom: Boolean = false): EpgProgram {
        val progs = listOf("Morning Briefing" to 60, "World Desk" to 30, "Market Watch" to 30, "Weather Roundup" to 15)
        val cycle = progs.sumOf { it.second } * 60_000L
        var start = 1_704_067_200_000L + (ms - 1_704_067_200_000L) / cycle * cycle
        while (true) {
            for ((title, minutes) in progs) {
                val end = start + minutes * 60_000L
                if (if (startingFrom) start >= ms else ms < end) return EpgProgram(title, "", start, end)
                start = end
            }
        }
    }

    private fun press(scenario: ActivityScenario<MainActivity>, keyCode: Int) = scenario.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun theGuideShowsTheProgrammeOnAirForEachChannel() {
        saveDemoAccount()
        runBlocking { graph.prefs.setLandingPage("live") }
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                // The News category opens with its channels as guide rows.
                compose.waitUntilAtLeastOneExists(hasText("Harbour News 24", substring = true), 30_000)
                compose.waitUntilAtLeastOneExists(hasText(harbourNewsAt(System.currentTimeMillis()).title), 60_000)
            }
        } finally {
            runBlocking { graph.prefs.setLandingPage(PrefsStore.LANDING_HOME) }
        }
    }

    @Test
    fun catchUpListsYesterdaysProgrammesOfAChannel() {
        val key = saveDemoAccount()
        // Home offers Catch-up once the account's channel list (with its archive flags) is stored.
        runBlocking { graph.liveSourceFor(key).catchupChannels() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText("Later"), 30_000)
            compose.onNodeWithText("Later").performClick()
            compose.waitUntilAtLeastOneExists(hasContentDescription("Catch-up"), 30_000)
            compose.onNodeWithContentDescription("Catch-up").performClick()
            // Only the archived channels are listed; OK opens the first on Today, ▶ steps to
            // Yesterday, whose first row is the programme starting first after midnight.
            compose.waitUntilAtLeastOneExists(hasText("Harbour News 24"), 30_000)
            compose.onNodeWithText("Civic Report").assertDoesNotExist()
            press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitUntilAtLeastOneExists(hasText("Yesterday"), 10_000)
            press(scenario, KeyEvent.KEYCODE_DPAD_RIGHT)
            val midnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                add(Calendar.DAY_OF_MONTH, -1)
            }.timeInMillis
            val first = harbourNewsAt(midnight, startingFrom = true)
            compose.waitUntilAtLeastOneExists(hasText(formatClock(first.startMs) + " – " + formatClock(first.stopMs)), 30_000)
            compose.onNode(hasText(first.title) and hasAnySibling(hasText(formatClock(first.startMs) + " – " + formatClock(first.stopMs))))
                .assertExists()
        }
    }

    /** The timeshift URL of a programme three hours ago opens the panel's archive at that
     *  programme's start (the panel reads the start in its own timezone). */
    @Test
    fun theTimeshiftUrlOpensTheArchiveAtTheProgrammeStart() {
        val key = saveDemoAccount()
        val source = runBlocking { graph.liveSourceFor(key) }
        val channel = runBlocking { source.catchupChannels() }.first { it.streamId == 101 }
        val program = harbourNewsAt(System.currentTimeMillis() - 3 * 3_600_000L)
        val url = runBlocking { source.catchupUrl(channel, program) }
        assertNotNull(url)
        OkHttpClient().newCall(Request.Builder().url(url!!).build()).execute().use {
            assertEquals(200, it.code)
            assertTrue(it.body!!.string().contains("timeshift ch=101 start=${program.startMs / 1000} "))
        }
    }
}
