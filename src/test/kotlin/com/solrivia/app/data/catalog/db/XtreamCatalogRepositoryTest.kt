/*
 * Drives XtreamCatalogRepository against XtreamPanelStub with an in-memory Room database, a
 * settable clock and a counter of VOD fetches. By default repo() wires the repository to
 * XtreamClient, and a test can swap in failing or filtered fetches or an account that no longer
 * exists. The tests then check what ensure stores, when it fetches again and what it reports on
 * failure.
 */
package com.solrivia.app.data.catalog.db

import androidx.paging.PagingSource
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.data.XtreamPanelStub
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtSeries
import com.solrivia.app.data.xtream.XtVodStream
import com.solrivia.app.data.xtream.XtreamClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamCatalogRepositoryTest {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val client = XtreamClient(OkHttpClient(), json, AccountsStore(ApplicationProvider.getApplicationContext(), json))
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CatalogDatabase::class.java)
        .allowMainThreadQueries().build()
    /**
     * clock is what the repository sees as now, so adding TTL_MS makes the stored catalog old
     * enough to refetch without waiting.
     */
    private var clock = 1_000_000L
    /**
     * Every repository built by repo() bumps this one field before its fetch runs, so fetches from
     * separate instances add up, and a fetch that throws still counts.
     */
    private var vodFetches = 0

    @After
    fun close() = db.close()

    private fun repo(
        exists: Boolean = true,
        fetchVod: suspend (XtreamAccount) -> List<XtVodStream> = { client.vodStreams(it) },
        fetchSeries: suspend (XtreamAccount) -> List<XtSeries> = { client.seriesList(it) },
    ) = XtreamCatalogRepository(
        db,
        fetchVod = { vodFetches++; fetchVod(it) },
        fetchSeries = fetchSeries,
        now = { clock },
        fetchVodCategories = { client.vodCategories(it) },
        fetchSeriesCategories = { client.seriesCategories(it) },
        accountExists = { exists },
    )

    @Test
    fun panelLibrariesPageFromRoomByCategoryAndGenre() = runBlocking {
        val acc = client.verify(XtreamPanelStub.base, "demo", "demo-pass")
        val repo = repo()
        // The first pull must report complete. The categories then come back in the panel's order,
        // which is not alphabetical.
        assertTrue(repo.ensure(acc).complete)
        assertTrue(repo.hasCatalog(acc.key, "VOD"))
        assertEquals(listOf("Drama Films", "Documentaries"), repo.categories(acc, "VOD").map { it.name })

        val source = repo.dao.libraryVod(LibraryQuery(acc.key, categoryId = "11", yearCap = 2100))
        // A one-row page filtered to category 11 yields a single title with nextKey 1. Genre
        // filtering for series is checked through the list query below.
        val page = source.load(PagingSource.LoadParams.Refresh(null, 1, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf("Ocean Floor"), page.data.map { it.name })
        assertEquals(1, page.nextKey)

        val drama = repo.dao.librarySeriesList(LibraryQuery(acc.key, genre = "Drama", yearCap = 2100))
        assertEquals(listOf("Harbour Lights"), drama.map { it.name })
    }

    @Test
    fun freshCatalogIsNotRefetchedAndAStaleOneDropsVanishedTitles() = runBlocking {
        val acc = client.verify(XtreamPanelStub.base, "demo", "demo-pass")
        var shown: (Int) -> Boolean = { true }
        val repo = repo(fetchVod = { a -> client.vodStreams(a).filter { shown(it.streamId) } })
        // The clock is unmoved between these two calls, so the second call finds the catalog fresh
        // and the count stays at one.
        repo.ensure(acc)
        repo.ensure(acc)
        assertEquals(1, vodFetches)

        // Once a TTL has passed, the refresh hides 201, and a complete refresh drops stored titles
        // the panel no longer lists, leaving 202 to 204.
        shown = { it != 201 }
        clock += XtreamCatalogRepository.TTL_MS
        assertTrue(repo.ensure(acc).complete)
        assertEquals(2, vodFetches)
        val ids = repo.dao.libraryVodList(LibraryQuery(acc.key, yearCap = 2100)).map { it.streamId }
        assertEquals(listOf(202, 203, 204), ids.sorted())

        // A refresh that fails keeps the stored catalog; a panel that now lists no title empties it.
        clock += XtreamCatalogRepository.TTL_MS
        // This second repository shares the database and its fetches throw. Because a catalog is
        // stored, ensure returns without throwing and the VOD rows stay.
        repo(fetchVod = { error("panel down") }, fetchSeries = { error("series down") }).ensure(acc)
        assertTrue(repo.hasCatalog(acc.key, "VOD"))
        shown = { false }
        // retryFailed = true is passed so the failure just recorded does not hold this refresh
        // back. The panel now lists nothing, so the stored VOD list ends up empty.
        repo.ensure(acc, retryFailed = true)
        assertEquals(emptyList<VodEntity>(), repo.dao.libraryVodList(LibraryQuery(acc.key, yearCap = 2100)))
    }

    @Test
    fun failedFirstPullThrowsThenRestsUntilRetried() = runBlocking {
        val acc = client.verify(XtreamPanelStub.base, "demo", "demo-pass")
        val repo = repo(fetchVod = { error("panel down") }, fetchSeries = { error("series down") })
        try {
            // With nothing stored, the first failure reaches the caller with the fetch's own
            // message.
            repo.ensure(acc)
            fail("nothing cached, so the failure is thrown")
        } catch (e: IllegalStateException) {
            assertEquals("panel down", e.message)
        }
        // Resting: the recorded failure is reported again without another fetch.
        val resting = runCatching { repo.ensure(acc) }.exceptionOrNull()
        assertEquals("panel down", resting?.message)
        assertEquals(1, vodFetches)

        // Only retryFailed makes it fetch again, which lifts the count to two. The result is
        // ignored because the fetch still throws.
        runCatching { repo.ensure(acc, retryFailed = true) }
        assertEquals(2, vodFetches)
    }

    @Test
    fun removedAccountIsNotFetched() = runBlocking {
        val acc = client.verify(XtreamPanelStub.base, "demo", "demo-pass")
        // accountExists returns false, so ensure stops with SIGNED_OUT before any fetch and stores
        // nothing.
        val status = repo(exists = false).ensure(acc)
        assertEquals(XtreamCatalogRepository.SIGNED_OUT, status.errorMsg)
        assertEquals(0, vodFetches)
        assertFalse(repo().hasCatalog(acc.key, "VOD"))
    }
}
