/*
 * Checks the rules of DvrViewModel's recordings scan. With storage off, the first model reports an
 * error pointing to Settings; after the mode is set to LOCAL, a new model lists a lone media file
 * that has no sidecar, titled from its file name and sized from its bytes.
 */
package com.solrivia.app.ui.recordings

import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.data.recordings.StorageMode
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.awaitMain
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The recordings scan's rules: storage off is reported; a media file without its sidecar still gets a row. */
@RunWith(RobolectricTestRunner::class)
class DvrViewModelTest {
    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    @Test
    fun storageOffIsReportedAndAMediaFileWithoutSidecarIsListed() {
        // Built before any storage mode is saved, so its scan sees storage off.
        val off = DvrViewModel(graph)
        awaitMain("the first scan") { off.hasLoaded }
        assertEquals("Recording storage is off. Turn it on under Settings > Recordings.", off.error)

        val dir = graph.recorder.localDir().apply { mkdirs() }
        // An upper-case .TS extension is still taken as media, and no .json sidecar is written
        // beside it.
        File(dir, "Harbour News 24 - Late film.TS").writeBytes(ByteArray(2048))
        runBlocking { graph.recorder.prefs.setMode(StorageMode.LOCAL) }
        // A fresh model is built because the first one finished its scan under the old mode.
        val vm = DvrViewModel(graph)
        awaitMain("the local scan") { vm.hasLoaded }
        val row = vm.items.single()
        // The title is the file name without its extension; the row's error marks the missing
        // sidecar while the screen-level error stays null.
        assertEquals("Harbour News 24 - Late film", row.title)
        assertEquals("details missing", row.error)
        assertEquals(2048L, row.bytes)
        assertTrue(vm.error == null)
    }
}
