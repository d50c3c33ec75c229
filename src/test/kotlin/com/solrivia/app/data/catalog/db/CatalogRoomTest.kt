/*
 * Exercises the catalog Room database in memory against XtreamPanelStub. One test pulls a panel's
 * guide through PanelEpgClient into GuideRepository and reads it back as a now/next row. The other
 * stores VOD rows and pages them through the DAO's PagingSource. Each test first signs in with
 * client.verify, and the account key it returns keys every stored row.
 */
package com.solrivia.app.data.catalog.db

import androidx.paging.PagingSource
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.data.XtreamPanelStub
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.xtream.PanelEpgClient
import com.solrivia.app.data.xtream.XtreamClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRoomTest {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val http = OkHttpClient()
    private val client = XtreamClient(http, json, AccountsStore(ApplicationProvider.getApplicationContext(), json))
    /**
     * allowMainThreadQueries lets the DAO calls run inside runBlocking on the test thread, and
     * close() drops the in-memory database after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CatalogDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun panelGuideIsStoredInRoomAndReadAsNowNext() = runBlocking {
        val acc = client.verify(XtreamPanelStub.base, "demo", "demo-pass")
        val guides = GuideRepository(db)
        // fetch gets the live stream list through a lambda rather than as a list, and a null
        // result fails at checkNotNull below.
        val fetched = PanelEpgClient(http, guides)
            .fetch(acc, { client.liveStreams(acc, null) }, GuidePolicy(acc.key, "all"))
        val guide = checkNotNull(fetched?.value)
        val now = System.currentTimeMillis()
        // The time passed is now / 1000, in seconds, and two entries are asked for: the one airing
        // at now and the one after it, which must start exactly where the first stops.
        val row = guides.row(guide, 101, now / 1000, 2)
        assertEquals(2, row.size)
        assertTrue(row[0].startMs <= now && now < row[0].stopMs)
        assertEquals(row[0].stopMs, row[1].startMs)
        // Only channels with something airing at now come back as keys, so 106 must be absent.
        assertEquals(setOf(101, 103), guides.airingTitles(guide, listOf(101, 103, 106), now).keys)
    }

    @Test
    fun vodPagesFromRoomInNameOrder() = runBlocking {
        val acc = client.verify(XtreamPanelStub.base, "demo", "demo-pass")
        val rows = client.vodStreams(acc).mapIndexed { i, v ->
            VodEntity(acc.key, v.streamId, v.name, v.name.lowercase(), v.streamIcon, v.categoryId,
                v.containerExtension, v.rating.toDoubleOrNull(), v.added, null, i)
        }
        db.dao().insertVod(rows)
        val source = db.dao().libraryVod(LibraryQuery(acc.key, yearCap = 2100))
        // A refresh with no key and load size 3 must return the first three names in sorted order,
        // and nextKey 3 is the count of rows already loaded.
        val page = source.load(PagingSource.LoadParams.Refresh(null, 3, false)) as PagingSource.LoadResult.Page
        assertEquals(rows.map { it.name }.sorted().take(3), page.data.map { it.name })
        assertEquals(3, page.nextKey)
    }
}
