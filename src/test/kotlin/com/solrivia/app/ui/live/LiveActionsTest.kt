package com.solrivia.app.ui.live

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.MainActivity
import com.solrivia.app.data.favorites.toFavoriteChannel
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.parental.ParentalPin
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.data.recordings.StorageMode
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.getAppGraph
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitText
import com.solrivia.app.testing.press
import com.solrivia.app.testing.waitMoving
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** The live player's sheets
 *  (☰ on a guide programme, on the playing channel, on a category) and the panels and dialogs
 *  they open, on the stand-in panel's News channels (Harbour News 24 first, with catch-up). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class LiveActionsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    private val xmltv = "${StandIns.XTREAM_PANEL}/xmltv.php?username=demo&password=demo-pass"
    private lateinit var key: String

    /** The account, and the settings these tests change put back: the stores outlive one test. */
    @Before
    fun saveDemoAccount() = runBlocking {
        StandIns.ensure()
        key = graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }.key
        graph.recorder.prefs.setMode(StorageMode.OFF)
        graph.parental.setChannelLocked(ChannelRef(key, 101), false)
        graph.parental.setCategoryHidden(CategoryRef(key, "1"), false)
        graph.categoryNames.rename(key, "live", "1", "", "News")
        graph.extraEpgStore.removeSource(xmltv)
        graph.engineOverrides.setChannel(key, 101, "auto")
        listOf(101, 102).forEach { graph.favorites.setChannelFavorite(XtLiveStream(streamId = it).toFavoriteChannel(key), false) }
    }

    /** Opens Live TV and waits until the guide beside the categories shows its programmes. */
    private fun openLiveWithItsGuide() {
        compose.openLiveFromTheRail()
        awaitHarbourNewsProgramme()
    }

    private fun harbourNewsProgrammeShown() = listOf("Morning Briefing", "World Desk", "Market Watch", "Weather Roundup")
        .any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitHarbourNewsProgramme() = compose.waitMoving { harbourNewsProgrammeShown() }

    /** Opens Live TV; ▶ enters News, OK tunes Harbour News 24 and OK again leaves the guide for it. */
    private fun playHarbourNewsFullScreen() {
        openLiveWithItsGuide()
        compose.press(Key.DirectionRight)
        compose.press(Key.DirectionCenter)
        compose.press(Key.DirectionCenter)
        awaitPart("OK Menu")
    }

    private fun awaitPart(text: String) =
        compose.waitMoving { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the sheet with ☰ and runs its row [row] (counted from the top), once [waitFor] shows. */
    private fun sheet(row: Int, waitFor: String) {
        compose.press(Key.Menu)
        awaitPart(waitFor)
        repeat(row) { compose.press(Key.DirectionDown) }
        compose.press(Key.DirectionCenter)
    }

    @Test
    fun aGuideProgrammeGetsAReminderAndAScheduledRecordingThatIsCancelled() {
        runBlocking { graph.recorder.prefs.setMode(StorageMode.LOCAL) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openLiveWithItsGuide()
            // ▶ enters News; two more steps right is a programme still to come.
            repeat(3) { compose.press(Key.DirectionRight) }
            sheet(0, "Remind me")
            compose.waitMoving { runBlocking { graph.epgReminders.states.first() }.reminders.any { it.accountKey == key && it.streamId == 101 } }
            // Its sheet now cancels the reminder, and schedules the recording on the next row.
            sheet(1, "Cancel reminder")
            compose.waitMoving { runBlocking { graph.dvrScheduler.schedules.first() }.any { it.streamId == 101 } }
            sheet(1, "Cancel scheduled recording")
            compose.waitMoving { runBlocking { graph.dvrScheduler.schedules.first() }.isEmpty() }
        }
    }

    @Test
    fun thePlayingChannelRecordsPicksItsPlayerAndZoomAndTheRecentListTunes() {
        ShadowStatFs.registerStats(graph.recorder.localDir().apply { mkdirs() }, 1_000_000, 1_000_000, 1_000_000)
        runBlocking {
            graph.recorder.prefs.setMode(StorageMode.LOCAL)
            graph.recentChannels.record(RecentChannel(key, 102, "Civic Report", categoryId = "1", lastWatchedAt = System.currentTimeMillis()))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            playHarbourNewsFullScreen()
            // The sheet: Catch-up, Record now, Captions, Recent channels, Speed test, Add to
            // Favorites, Lock channel, Hide channel, the player, the picture size.
            sheet(1, "Record now")
            compose.waitMoving { graph.recorder.activeFor(key, 101) != null }
            sheet(1, "Stop recording")
            compose.waitMoving { graph.recorder.activeFor(key, 101) == null }

            sheet(8, "Player: ")
            compose.awaitText("VLC")
            repeat(2) { compose.press(Key.DirectionDown) }
            compose.press(Key.DirectionCenter)
            compose.awaitText("Harbour News 24 will play with VLC")

            sheet(9, "Hide channel")
            compose.awaitText("Zoom / crop")
            compose.press(Key.DirectionDown)
            compose.press(Key.DirectionCenter)
            compose.waitMoving { runBlocking { graph.prefs.pictureSettings.first() }.resolve(key, 101) == PictureMode.ZOOM }

            sheet(3, "Recent channels")
            compose.awaitText("Clear recent channels")
            compose.press(Key.DirectionCenter)
            compose.waitUntilDoesNotExist(hasText("Clear recent channels"), 10_000)
            awaitPart("Civic Report")
        }
    }

    @Test
    fun theCatchupPanelPlaysAProgrammeThatSeeksAndGoesBackToLive() {
        ActivityScenario.launch(MainActivity::class.java).use {
            playHarbourNewsFullScreen()
            // The playing channel's sheet opens with Catch-up. Its panel opens on the most recent
            // programme, which scrolls the panel's title away; OK plays it.
            sheet(0, "Catch-up")
            awaitHarbourNewsProgramme()
            compose.press(Key.DirectionCenter)
            awaitPart("◀ ▶ Seek")
            // ▶ seeks 30 s on and shows the seek bar.
            compose.press(Key.DirectionRight)
            awaitPart(" / ")
            sheet(0, "Back to live")
            awaitPart("OK Menu")
        }
    }

    @Test
    fun aLockedChannelAsksForThePinAndACategoryIsRenamedAndHidden() {
        runBlocking { graph.parental.setPin(ParentalPin.create("1234")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openLiveWithItsGuide()
            // On the programme on air: Catch-up, Add to Favorites, Lock channel.
            compose.press(Key.DirectionRight)
            sheet(2, "Lock channel")
            awaitPart("Enter parental PIN")
            fun type(pin: String) = pin.forEach { compose.onNode(hasText(it.toString()) and hasClickAction()).performClick() }
            type("0000")
            compose.awaitText("Wrong PIN.")
            assertFalse(runBlocking { graph.parental.locked.first() }.contains(ChannelRef(key, 101)))
            type("1234")
            compose.waitMoving { runBlocking { graph.parental.locked.first() }.contains(ChannelRef(key, 101)) }

            // With the session locked again, OK on the locked channel asks for the PIN first: a
            // wrong one leaves it unplayed, the right one plays it.
            graph.parentalSession.clear()
            compose.press(Key.DirectionCenter)
            awaitPart("Enter parental PIN")
            type("0000")
            compose.awaitText("Wrong PIN.")
            assertTrue(compose.onAllNodes(hasText("OK Menu", substring = true)).fetchSemanticsNodes().isEmpty())
            type("1234")
            awaitPart("OK Menu")

            // Back to the categories, where News has the cursor: Rename, Lock category, Hide category.
            compose.press(Key.Back)
            compose.press(Key.Menu)
            compose.awaitText("Rename")
            // The name field's cursor blinks while the dialog is open, so Compose's clock is moved
            // by hand until it closes.
            compose.mainClock.autoAdvance = false
            compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionCenter) }
            repeat(30) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
            compose.onNode(hasSetTextAction()).performTextReplacement("Headlines")
            compose.onNode(hasSetTextAction()).performImeAction()
            compose.mainClock.autoAdvance = true
            compose.awaitText("Headlines")

            sheet(2, "Hide category")
            compose.waitMoving { runBlocking { graph.parental.hiddenCategories.first() }.contains(CategoryRef(key, "1")) }
            compose.waitUntilDoesNotExist(hasText("Headlines"), 10_000)
        }
    }

    @Test
    fun aFavouriteMovesInTheFavoritesGuide() {
        runBlocking {
            listOf(101 to "Harbour News 24", 102 to "Civic Report").forEach { (id, name) ->
                graph.favorites.toggleChannel(XtLiveStream(name = name, streamId = id, categoryId = "1", tvArchive = if (id == 101) 1 else 0).toFavoriteChannel(key))
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            openLiveWithItsGuide()
            // Four rows up from News is Favorites; ▶ opens its guide on Harbour News 24.
            repeat(4) { compose.press(Key.DirectionUp) }
            compose.press(Key.DirectionRight)
            // The sheet: Catch-up (once the catalogue's archive flag reaches the favourite),
            // Remove from Favorites, Move. ▼ moves the row down, OK ends.
            compose.press(Key.Menu)
            awaitPart("Move")
            repeat(if (compose.onAllNodes(hasText("Catch-up")).fetchSemanticsNodes().isEmpty()) 1 else 2) { compose.press(Key.DirectionDown) }
            compose.press(Key.DirectionCenter)
            compose.press(Key.DirectionDown)
            compose.press(Key.DirectionCenter)
            // The new order is saved: every favourite of the account has its rank.
            compose.waitMoving { runBlocking { graph.favorites.channels.first() }.filter { it.accountKey == key }.let { f -> f.size == 2 && f.all { it.rank > 0 } } }
        }
    }

    @Test
    fun theGuideSourcePickerTagsAChannelWithAnExtraXmltvChannel() {
        runBlocking { graph.extraEpgStore.addSource(xmltv); graph.extraEpgStore.setSourceEnabled(xmltv, key, true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openLiveWithItsGuide()
            // On the programme on air: Catch-up, Add to Favorites, Lock channel, Hide channel, Guide source.
            compose.press(Key.DirectionRight)
            sheet(4, "Guide source")
            awaitPart("civicreport.demo")
            repeat(2) { compose.press(Key.DirectionDown) }
            compose.press(Key.DirectionCenter)
            compose.waitMoving { runBlocking { graph.extraEpgStore.config(key).first() }.tags["101"].orEmpty().endsWith(".demo") }
            assertEquals(1, runBlocking { graph.extraEpgStore.config(key).first() }.tags.size)
            // The channel's row shows the picked feed's programmes at once, in place of its own.
            compose.waitMoving { !harbourNewsProgrammeShown() }
        }
    }
}
