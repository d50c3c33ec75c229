package com.solrivia.app.ui.live

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.prefs.PrefsStore
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.press
import com.solrivia.app.testing.awaitMain
import com.solrivia.app.testing.awaitText
import com.solrivia.app.testing.waitMoving
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The live player lists an Xtream account's categories and channels, the app
 *  lands on it when the landing page is set to Live, and its Search row finds channels. */
@RunWith(RobolectricTestRunner::class)
class LivePlayerTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    private fun saveDemoAccount(): String = runBlocking {
        graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }.key
    }

    @Test
    fun liveModelListsCategoriesChannelsAndTheEmptyFavorites() {
        StandIns.ensure()
        val key = saveDemoAccount()
        val model = LivePlayerViewModel(graph, key, null)
        awaitMain("categories") { !model.loading && model.activeChannels.isNotEmpty() }
        assertEquals(listOf("News", "Entertainment", "Sport"), model.categories.map { it.name })
        // The first category is selected on its own and its channels load.
        assertEquals("1", model.selectedCategoryId)
        assertTrue(model.activeChannels.all { it.categoryId == "1" })
        assertTrue(model.activeChannels.any { it.name == "Harbour News 24" })

        model.selectCategory(FAVORITES_CATEGORY)
        assertEquals(emptyList<Any>(), model.activeChannels)
        assertEquals("No favorite channels yet", model.error)
    }

    @Test
    fun landingOnLiveOpensTheLivePlayer() {
        StandIns.ensure()
        saveDemoAccount()
        runBlocking { graph.prefs.setLandingPage("live") }
        try {
            ActivityScenario.launch(MainActivity::class.java)
            // The live player's panels: the fixed rows and the account's categories.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Entertainment").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("All channels").assertExists()
            compose.onNodeWithText("Sport").assertExists()
        } finally {
            runBlocking { graph.prefs.setLandingPage(PrefsStore.LANDING_HOME) }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun theSearchRowListsTheChannelsThatMatch() {
        StandIns.ensure()
        saveDemoAccount()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openLiveFromTheRail()
            // From News (the selected category) two rows up is Search: OK asks for the query.
            repeat(2) { compose.press(Key.DirectionUp) }
            // The query field's cursor blinks while the dialog is open, so Compose's clock is moved
            // by hand until the dialog closes.
            compose.mainClock.autoAdvance = false
            compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionCenter) }
            repeat(30) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
            compose.onNode(hasText("Search channels")).assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("fieldside")
            compose.onNode(hasSetTextAction()).performImeAction()
            compose.mainClock.autoAdvance = true
            compose.awaitText("🔍 “fieldside”")
            compose.waitMoving { compose.onAllNodes(hasText("Fieldside Sport", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(compose.onAllNodes(hasText("Harbour News 24", substring = true)).fetchSemanticsNodes().isEmpty())
        }
    }
}

/** From a TV start with the update prompt, opens Live TV from the rail and waits for the News
 *  channels; the category cursor is then on News, the first category under the fixed rows. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.openLiveFromTheRail() {
    awaitText("Later")
    onNodeWithText("Later").performClick()
    waitUntilAtLeastOneExists(hasContentDescription("Live TV"), 30_000)
    onNodeWithContentDescription("Live TV").performSemanticsAction(SemanticsActions.OnClick)
    waitMoving { onAllNodes(hasText("Harbour News 24", substring = true)).fetchSemanticsNodes().isNotEmpty() }
}
