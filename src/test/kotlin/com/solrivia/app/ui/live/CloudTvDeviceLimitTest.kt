package com.solrivia.app.ui.live

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.cloudtv.CloudTvNativeSession
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.awaitText
import com.solrivia.app.testing.press
import com.solrivia.app.testing.waitMoving
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Through the live screen: a CloudTV plan's device limit is hit, a device is removed and
 *  the channel plays. A class of its own, so no other CloudTV account from another test is signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class CloudTvDeviceLimitTest {
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    @Test
    fun aFullPlanOffersToRemoveADeviceAndThenPlays() {
        // solo-user's plan allows one device and an office box holds it.
        val account = graph.signInCloudTv("solo-user", "solo.pass")
        // Read before the screen opens: once it plays, its own CloudTV calls may hold the store.
        val box = runBlocking { graph.accounts.deviceId() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openNewsGuide()
            compose.press(Key.DirectionCenter)
            compose.awaitText("Device limit reached")
            compose.onNodeWithText("Android TV box", substring = true).performClick()
            compose.awaitText("Remove this device?")
            compose.onNodeWithText("Remove").performClick()
            compose.waitMoving { compose.onAllNodes(hasText("Remove this device?")).fetchSemanticsNodes().isEmpty() }
            // The box took the freed screen: it is the only device the account lists.
            val probe = CloudTvNativeSession(OkHttpClient(), graph.json, account, { "probe" }, "probe", "tv", "0")
            compose.waitMoving { runBlocking { probe.otherDevices() }.map { it.uuid } == listOf(box) }
            assertTrue(compose.onAllNodes(hasText("Device limit reached")).fetchSemanticsNodes().isEmpty())
        }
    }
}
