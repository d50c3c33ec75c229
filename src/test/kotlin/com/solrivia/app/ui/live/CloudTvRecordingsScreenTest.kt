package com.solrivia.app.ui.live

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.cloudtv.CloudTvBootstrap
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.press
import com.solrivia.app.testing.waitMoving
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The CloudTV recordings screen lists the stand-in's recordings and storage, plays a finished one, and deleting one removes it there. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class CloudTvRecordingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    private fun await(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 30_000)

    /**
     * Signs viewer.one in with the stand-in's recordings seeded afresh (two finished, one ahead, 4 of
     * 40 hours), opens Recordings from Home and runs [steps] there; returns the account's key.
     */
    private fun onRecordings(steps: () -> Unit): String {
        File("target/stubs-state/cloudtv.json").delete()
        StandIns.ensure()
        val account = runBlocking {
            CloudTvBootstrap(OkHttpClient(), graph.json).resolve("4711", 0, "viewer.one", "tv-pass1")
                .also { graph.accounts.upsertCloudTv(it) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Later")
            compose.onNodeWithText("Later").performClick()
            compose.onNodeWithContentDescription("Recordings").performClick()
            await("World Desk")
            steps()
        }
        return account.key
    }

    @Test
    fun listsTheCloudRecordingsAndStorageAndDeletesOne() {
        val key = onRecordings {
            await("The Quiet Coast")
            await("4.0 of 40 hrs used · 2 recorded · 1 scheduled")

            // Focus starts on the scheduled "World Desk"; ↓ reaches the newest recorded one, "Matchday Live" (2 h).
            compose.press(Key.DirectionDown)
            compose.press(Key.Menu)
            await("Delete recording?")
            compose.press(Key.DirectionCenter)
            await("2.0 of 40 hrs used · 1 recorded · 1 scheduled")
        }
        val left = runBlocking { graph.cloudTvRecordingsFor(key).list() }
        assertEquals(listOf("The Quiet Coast"), left.recorded.map { it.programName })
    }

    @Test
    fun okOnAFinishedRecordingPlaysIt() {
        onRecordings {
            compose.press(Key.DirectionDown)
            compose.press(Key.DirectionCenter)
            await("Hold OK / ☰ for picture & tracks")
            // Each → seeks 10 s and shows the position; the length shows once the recording's file is read.
            compose.waitMoving { compose.press(Key.DirectionRight); shown("/ 2:00:00") }
        }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
