/*
 * Each test first stores an Xtream account verified against StandIns.XTREAM_PANEL. It then
 * launches MainActivity under Robolectric in a landscape TV configuration and waits on visible
 * texts. One test checks that the update prompt can be dismissed to reach Home. One checks that
 * Refresh all drops a planted guide file and reloads Home. One checks that a raised minimum
 * version blocks Home.
 */
package com.solrivia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.testing.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app starts from MainActivity with the stand-in panel's account. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainActivityTest {
    /**
     * The rule is empty because the activity sets its own content; the rule only finds and waits
     * on nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * This is a getter, so every use fetches the graph of the current application.
     */
    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    private fun withPanelAccount() {
        StandIns.ensure()
        // Runs the suspending verify and upsert to completion, so the account is stored before the
        // activity starts.
        runBlocking { graph.accounts.upsertXtream(graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass")) }
    }

    private fun await(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 30_000)

    @Test
    fun withAnAccountTheAppOpensOnHomeWithItsRowsAndOffersTheUpdate() {
        withPanelAccount()
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Update available")
            // The update prompt is dismissed first; Home's row is awaited only after that.
            compose.onNodeWithText("Later").performClick()
            await("Recently added movies (TV)")
            compose.waitUntilDoesNotExist(hasText("Update available"), 5_000)
        }
    }

    @Test
    fun refreshAllDropsTheGuidesAndReloadsHome() {
        withPanelAccount()
        // Planted before launch, so its removal shows that the refresh cleared the guide cache.
        val guideFile = File(graph.appContext.cacheDir, "cloudtv-epg/guide.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Later")
            compose.onNodeWithText("Later").performClick()
            await("Recently added movies (TV)")
            compose.waitUntilAtLeastOneExists(hasContentDescription("Refresh all"), 10_000)
            compose.onNodeWithContentDescription("Refresh all").performClick()
            // Waits for the first refresh generation to finish before checking Home and the file.
            compose.waitUntil(30_000) { graph.homeRefreshGeneration == 1 && !graph.refresher.running.value }
            await("Recently added movies (TV)")
            assertFalse(guideFile.exists())
        }
    }

    @Test
    fun aBuildBelowTheManifestsFloorIsBlockedUntilUpdated() {
        withPanelAccount()
        val state = File("target/stubs-state/update.json")
        state.parentFile.mkdirs()
        // Copies the stub manifest with minVersionCode raised from 1 to 56, which the test expects
        // to exceed the running build.
        state.writeText(File("stubs/data/update.json").readText().replace("\"minVersionCode\": 1", "\"minVersionCode\": 56"))
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                await("Update required")
                assertEquals(0, compose.onAllNodesWithTextCount("Recently added movies (TV)"))
                assertEquals(AppGraph.RequiredUpdate.Required::class, graph.requiredUpdate.value::class)
            }
        } finally {
            // Deleted in finally so later runs read the unmodified stub data.
            state.delete()
        }
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().size
}
