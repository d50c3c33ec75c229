/*
 * Checks that with the UI mode saved as mobile before launch, MainActivity opens the phone Home.
 * Running at a phone size, it saves the preference and a verified account first, then waits for
 * Home content and counts nodes to tell the phone layout from the TV rail.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.prefs.PrefsStore
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** With the UI mode set to phone, the app opens on the phone Home instead of the TV rail. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MobileNavTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withTheMobileUiModeTheAppOpensOnThePhoneHome() {
        // Prefs and accounts must be written before the activity starts, since the launch reads
        // the UI mode.
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        StandIns.ensure()
        runBlocking {
            graph.prefs.setUiMode(PrefsStore.UI_MODE_MOBILE)
            graph.accounts.upsertXtream(graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // A Home row that shows once the account's catalog is listed; the long timeout covers
            // that loading.
            compose.waitUntilAtLeastOneExists(hasText("Recently added movies (TV)"), 30_000)
            // The phone Home's "Jump to" menu and bottom tabs are there; the TV rail is not.
            compose.waitUntilAtLeastOneExists(hasText("Jump to…"), 10_000)
            // Exactly one Live label: the phone's bottom tab.
            assertEquals(1, compose.onAllNodes(hasText("Live")).fetchSemanticsNodes().size)
            // The TV rail's Refresh all button must be absent.
            assertEquals(0, compose.onAllNodes(hasContentDescription("Refresh all")).fetchSemanticsNodes().size)
        }
    }
}
