/*
 * Checks the DVR screen on a TV-shaped device, with a finished local recording and a future
 * schedule prepared by hand: a media file with its JSON sidecar in the recorder's local directory,
 * storage mode LOCAL, and one DvrSchedule. With the remote keys it cancels the schedule, deletes
 * the recording, then starts a recording, stops it and sees it under Recorded. Each key press is
 * followed by a wait for the dialog or list change, because the rows and the focus move only after
 * the data updates.
 */
package com.solrivia.app.ui.recordings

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
import com.solrivia.app.data.recordings.DvrSchedule
import com.solrivia.app.data.recordings.RecordingManager
import com.solrivia.app.data.recordings.RecordingMeta
import com.solrivia.app.data.recordings.StorageMode
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.press
import com.solrivia.app.testing.waitMoving
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** The DVR screen lists a finished local recording and a scheduled one; cancel and delete act on
 *  them, and a recording stopped here is then listed under Recorded. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DvrScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    /**
     * Waits up to 30 s for any node with this text.
     */
    private fun await(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 30_000)

    @Test
    fun listsTheRecordingAndTheScheduleThenCancelsAndDeletes() {
        StandIns.ensure()
        // Every time is taken relative to now: the recording ran from 2 h ago (7_200_000 ms) to 1
        // h ago, and the schedule runs from 2 h to 3 h ahead, so it is still pending.
        val now = System.currentTimeMillis()
        val dir = graph.recorder.localDir().apply { mkdirs() }
        val media = File(dir, "2026-01-05 20-00 Harbour News 24 - Evening news.ts").apply { writeBytes(ByteArray(4096)) }
        val meta = RecordingMeta(id = "rec-1", fileName = media.name, title = "Evening news", channelName = "Harbour News 24",
            startedAt = now - 7_200_000, endedAt = now - 3_600_000, bytes = 4096, complete = true)
        // The sidecar takes the media file's base name with a .json extension and holds the
        // RecordingMeta in the app's own Json, so the scan can pair the two.
        val sidecar = File(dir, media.nameWithoutExtension + ".json").apply { writeText(graph.json.encodeToString(RecordingMeta.serializer(), meta)) }
        // Registers block counts for the recordings directory, so any StatFs query on it reports
        // free blocks under Robolectric.
        ShadowStatFs.registerStats(dir, 1_000_000, 1_000_000, 1_000_000)
        val acc = runBlocking { graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) } }
        runBlocking {
            // Local storage has to be on, or the screen reports storage off instead of listing
            // files.
            graph.recorder.prefs.setMode(StorageMode.LOCAL)
            graph.dvrScheduler.schedule(
                DvrSchedule(acc.key, "Harbour TV", XtLiveStream(name = "Harbour News 24", streamId = 101), "Late film",
                    startMs = now + 7_200_000, stopMs = now + 10_800_000),
            )
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Later")
            compose.onNodeWithText("Later").performClick()
            // Later dismisses the update prompt; only then is the Recordings entry of the rail
            // reached.
            compose.onNodeWithContentDescription("Recordings").performClick()
            await("Late film")
            await("Evening news")

            // Focus starts on the scheduled row: OK asks, a second OK cancels it.
            compose.press(Key.DirectionCenter)
            await("Cancel scheduled recording?")
            compose.press(Key.DirectionCenter)
            // Polls the scheduler itself, so the cancellation is checked in the data and not only
            // in the UI.
            compose.waitMoving { runBlocking { graph.dvrScheduler.schedules.first() }.isEmpty() }

            // Then the recording is the only row: ☰ asks, OK deletes the file and its sidecar.
            compose.waitUntilDoesNotExist(hasText("Late film"), 10_000)
            compose.press(Key.Menu)
            await("Delete recording?")
            compose.press(Key.DirectionCenter)
            compose.waitUntilDoesNotExist(hasText("Evening news"), 10_000)
            assertFalse(media.exists())
            assertFalse(sidecar.exists())
            // Deleting removes the recording's files but keeps the directory.
            assertTrue(dir.exists())

            // A recording that starts shows as running; OK, OK stops it and it is listed under Recorded.
            runBlocking { graph.recorder.start(RecordingManager.Request(acc.key, "Harbour TV", XtLiveStream(name = "Harbour News 24", streamId = 101), "Midday bulletin", 0)) }
            // Waits until exactly one recording is active and its meta reports bytes written, so
            // the running row has something to show.
            compose.waitMoving { graph.recorder.active.value.singleOrNull()?.meta?.value?.bytes.let { it != null && it > 0 } }
            await("Recording now")
            compose.press(Key.DirectionCenter)
            await("Stop recording?")
            compose.press(Key.DirectionCenter)
            compose.waitUntilDoesNotExist(hasText("Recording now"), 10_000)
            await("Recorded")
            await("Midday bulletin")
        }
    }
}
