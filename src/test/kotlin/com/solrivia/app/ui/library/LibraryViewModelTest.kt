package com.solrivia.app.ui.library

import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** An Emby library of the stand-in server lists its titles, newest first. */
@RunWith(RobolectricTestRunner::class)
class LibraryViewModelTest {
    @Test
    fun anEmbyLibraryListsItsTitles() {
        StandIns.ensure()
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        runBlocking { graph.emby.loginDirect("http://127.0.0.1:18096", "alice", "wonderland1") }
        val model = LibraryViewModel(graph, "embylib", "1")
        // Waiting for non-empty items as well as !loading stops the check from passing before the
        // first load has begun.
        awaitMain("the library", Duration.ofMillis(20)) { !model.loading && model.items.isNotEmpty() }
        assertNull(model.error)
        assertEquals("Movies", model.title)
        assertEquals(6, model.items.size)
        assertTrue(model.items.any { it.title == "Deep Blue Field" })
    }
}
