package com.solrivia.app.ui.live

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 45: the CloudTV recordings screen lists the stand-in's recordings and storage; deleting one removes it there. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class CloudTvRecordingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    private fun await(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 30_000)

    @Test
    fun listsTheCloudRecordingsAndStorageAndDeletesOne() {
        // The stand-in seeds viewer.one's recordings afresh: two finished, one ahead, 4 of 40 hours.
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
            await("The Quiet Coast")
            await("4.0 of 40 hrs used · 2 recorded · 1 scheduled")
            await("World Desk")

            // Focus starts on the scheduled "World Desk"; ↓ reaches the newest recorded one, "Matchday Live" (2 h).
            compose.press(Key.DirectionDown)
            compose.press(Key.Menu)
            await("Delete recording?")
            compose.press(Key.DirectionCenter)
            await("2.0 of 40 hrs used · 1 recorded · 1 scheduled")
        }
        val left = runBlocking { graph.cloudTvRecordingsFor(account.key).list() }
        assertEquals(listOf("The Quiet Coast"), left.recorded.map { it.programName })
    }
}
