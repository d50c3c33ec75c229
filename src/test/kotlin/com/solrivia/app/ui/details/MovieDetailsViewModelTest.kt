/*
 * Builds MovieDetailsViewModel straight from the app graph, with no screen, for a panel movie.
 * After a reload, it checks the fields the model exposes: plot, directors, cast, the source name
 * and a meta line containing the year. The panel account is verified and stored first, so the
 * model can resolve it from the item's account key.
 */
package com.solrivia.app.ui.details

import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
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

/** An Xtream movie's details load from the stand-in panel's get_vod_info. */
@RunWith(RobolectricTestRunner::class)
class MovieDetailsViewModelTest {
    @Test
    fun anXtreamMoviesDetailsLoad() {
        StandIns.ensure()
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        val acc = runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
        }
        val item = ContentItem(SourceKind.XTREAM_VOD, "201", "The Lighthouse Keeper", sourceAccountId = acc.key)
        val model = MovieDetailsViewModel(graph, item)
        // The load is started explicitly with reload before polling.
        model.reload()
        // The main looper's clock moves 20 ms per round, so any delay in the model's scope can end
        // while loading is awaited.
        awaitMain("the details", Duration.ofMillis(20)) { !model.loading }
        assertNull(model.error)
        assertEquals("A keeper on a remote rock waits for the relief boat.", model.plot)
        assertEquals(listOf("Mira Holt"), model.directors)
        assertEquals(listOf("Ada Brook", "Tom Vale"), model.cast.map { it.name })
        // source is the account's display name, not its key.
        assertEquals(acc.displayName, model.source)
        assertTrue(model.meta.contains("2019"))
    }
}
