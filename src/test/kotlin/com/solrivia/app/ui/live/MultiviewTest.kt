/*
 * Checks Multi-Screen from two sides: on a TV-shaped device the live panel's Multi-Screen row
 * opens the layout chooser, and directly through MultiviewViewModel a layout is chosen and
 * remembered, channels are picked into cells and each picked cell gets a stream URL. The view
 * model test drives it in a fixed order: wait for loading to end, choose a layout, then pick
 * channels one cell at a time, waiting after each step because the work finishes on the main
 * looper and on background threads.
 */
package com.solrivia.app.ui.live

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.press
import com.solrivia.app.testing.awaitMain
import com.solrivia.app.testing.awaitText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Duration

/** The live panels open Multi-Screen, which places the panel's channels in its cells and
 *  hands each cell its stream. */
@RunWith(RobolectricTestRunner::class)
class MultiviewTest {
    /**
     * An empty rule: the activity is started by ActivityScenario in the UI test, and the rule only
     * finds nodes in it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    /**
     * Verifies the demo login against StandIns.XTREAM_PANEL, saves the account and returns its
     * key, which the view model needs.
     */
    private fun saveDemoAccount(): String = runBlocking {
        graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }.key
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun theLivePanelsMultiScreenRowOpensTheLayoutChoice() {
        StandIns.ensure()
        saveDemoAccount()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Dismisses the update prompt with Later, opens Live TV and leaves the category cursor
            // on News.
            compose.openLiveFromTheRail()
            // The row above News is Multi-Screen.
            compose.press(Key.DirectionUp)
            // OK on the focused Multi-Screen row; the chooser's title is then the sign that it
            // opened.
            compose.press(Key.DirectionCenter)
            compose.awaitText("Choose a layout")
        }
    }

    @Test
    fun pickedChannelsGetTheirOwnCellsAndStreams() {
        StandIns.ensure()
        val key = saveDemoAccount()
        val vm = MultiviewViewModel(graph, key)
        // The line's connection cap is read from the panel, whose requests are paced on the looper clock.
        awaitMain("the account", Duration.ofMillis(100)) { !vm.loading }
        // No layout remembered yet: the selector comes first, then the choice is remembered.
        assertTrue(vm.choosingLayout)
        // The layout is remembered in prefs as its enum name, which the next line polls for.
        vm.chooseLayout(MultiLayout.QUAD)
        awaitMain("the remembered layout") { runBlocking { graph.prefs.multiviewLayout.first() } == "QUAD" }
        assertEquals(listOf("News", "Entertainment", "Sport"), vm.categories.map { it.name })

        // Opens the picker for one cell, switches the picker to the category at
        // categoryIdAt(categoryRow), waits until the named channel is listed, picks it, then waits
        // until that cell has a URL. categoryRow is a row index for categoryIdAt; here 1 is passed
        // for the News channel and 3 for the Sport channel.
        fun pick(cell: Int, categoryRow: Int, name: String) {
            vm.openPicker(cell)
            vm.selectPickerCategory(vm.categoryIdAt(categoryRow))
            awaitMain("$name in the picker") { vm.pickerChannels.any { it.name == name } }
            vm.pickChannel(vm.pickerChannels.first { it.name == name })
            awaitMain("$name's stream") { vm.cellUrls[cell] != null }
        }
        pick(0, 1, "Harbour News 24")
        pick(3, 3, "Fieldside Sport")

        // QUAD gives four cells; only cells 0 and 3 were filled, so cells 1 and 2 stay null.
        assertEquals(listOf("Harbour News 24", null, null, "Fieldside Sport"), vm.cells.map { it.channel?.name })
        // Cell 0's URL starts with the panel address and holds Harbour News 24's stream id, 101,
        // as a path segment.
        assertTrue(vm.cellUrls[0]!!.startsWith(StandIns.XTREAM_PANEL) && vm.cellUrls[0]!!.contains("/101."))
        assertTrue(vm.cellUrls[3]!!.contains("/105."))
        // Once a channel is picked, no cell is left with its picker open.
        assertEquals(null, vm.pickerCell)
    }
}
