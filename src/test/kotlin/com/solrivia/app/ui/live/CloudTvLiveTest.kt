package com.solrivia.app.ui.live

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.AppGraph
import com.solrivia.app.MainActivity
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.cloudtv.CloudTvBootstrap
import com.solrivia.app.data.cloudtv.CloudTvNativeSession
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitText
import com.solrivia.app.testing.press
import com.solrivia.app.testing.waitMoving
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** On a CloudTV line, through the live screen: the "Who's watching?" pick and
 *  cloud-recording a guide programme. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class CloudTvLiveTest {
    // Effects run on a queued test dispatcher, so a LaunchedEffect resumed by the CloudTV calls'
    // IO thread comes back on the main thread, as on a device (the player checks its thread).
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    @Test
    fun theLivePlayerAsksWhoIsWatchingAndFavouritesFollowThePick() {
        // viewer.one has two profiles, so opening its Live TV asks which one favourites follow.
        val account = graph.signInCloudTv("viewer.one", "tv-pass1")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openLiveFromTheRail()
            compose.awaitText("Who's watching?")
            compose.onNodeWithText("Main").performClick()
            // The pick is bound to the account and the Main profile's favourites become its own.
            compose.waitMoving { runBlocking { graph.accounts.findCloudTv(account.key) }?.profileId == "1" }
            compose.waitMoving {
                runBlocking { graph.favorites.currentChannels() }.filter { it.accountKey == account.key }
                    .map { it.streamId }.containsAll(listOf(5001, 5005))
            }
        }
    }

    @Test
    fun aGuideProgrammeIsRecordedToTheCloud() {
        // solo-user has one profile (bound on its own) and no recordings.
        val account = graph.signInCloudTv("solo-user", "solo.pass")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openNewsGuide()
            // ▶ to Harbour News 24's next programme, ☰ for its sheet: Remind me, Record to the cloud, …
            compose.press(Key.DirectionRight)
            compose.press(Key.Menu)
            compose.awaitText("Record to the cloud")
            compose.press(Key.DirectionDown)
            compose.press(Key.DirectionCenter)
            compose.waitMoving { compose.onAllNodes(hasText("Recording scheduled: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        val scheduled = runBlocking { graph.cloudTvRecordingsFor(account.key).list() }.scheduled
        assertEquals(listOf(5001), scheduled.map { it.channelId })
        assertTrue(scheduled[0].programName in listOf("Morning Briefing", "World Desk", "Market Watch"))
    }
}

/** Signs in [user] on the CloudTV stand-in with its data seeded afresh (recordings, devices). */
internal fun AppGraph.signInCloudTv(user: String, pass: String): CloudTvAccount {
    File("target/stubs-state/cloudtv.json").delete()
    StandIns.ensure()
    return runBlocking { CloudTvBootstrap(OkHttpClient(), json).resolve("4711", 0, user, pass).also { accounts.upsertCloudTv(it) } }
}

/** Opens Live TV from the rail, then the guide on News (OK), waiting for Harbour News 24's
 *  programmes; the cursor is then on its programme on air. */
internal fun ComposeTestRule.openNewsGuide() {
    openLiveFromTheRail()
    waitMoving { onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
    press(Key.DirectionCenter)
    waitMoving {
        listOf("Morning Briefing", "World Desk", "Market Watch")
            .any { onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
