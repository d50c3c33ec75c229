/*
 * Wires a real XtreamClient, an in-memory Room catalog and an AccountsStore into SourcesRegistry,
 * then searches after syncing the catalog from XtreamPanelStub.base. The registry reads hidden
 * categories through a lambda over the mutable hides field, so a test can change what is hidden
 * without rebuilding the other parts. One test checks a single trimmed series hit and its fields;
 * the other checks hiding and one-letter queries.
 */
package com.solrivia.app.data.catalog

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.data.XtreamPanelStub
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.catalog.db.CatalogDatabase
import com.solrivia.app.data.catalog.db.XtreamCatalogRepository
import com.solrivia.app.data.emby.EmbyClient
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.LibraryHides
import com.solrivia.app.data.resume.ResumeStore
import com.solrivia.app.data.sync.SyncClock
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
class SourcesRegistryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * ignoreUnknownKeys skips fields the models lack; coerceInputValues replaces nulls or unknown
     * enum values with defaults for non-null properties.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val accounts = AccountsStore(context, json)
    private val client = XtreamClient(OkHttpClient(), json, accounts)
    /**
     * allowMainThreadQueries lets the runBlocking test thread run queries directly.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, CatalogDatabase::class.java).allowMainThreadQueries().build()
    private val catalog = XtreamCatalogRepository(
        db,
        fetchVod = { client.vodStreams(it) },
        fetchSeries = { client.seriesList(it) },
        fetchVodCategories = { client.vodCategories(it) },
        fetchSeriesCategories = { client.seriesCategories(it) },
        accountExists = { accounts.findXtream(it) != null },
    )
    /**
     * Read on each registry call through the libraryHides lambda, so reassigning it takes effect
     * at once.
     */
    private var hides = LibraryHides()

    private fun registry() = SourcesRegistry(
        client, EmbyClient(OkHttpClient(), json, accounts), accounts,
        ResumeStore(context, json, SyncClock()), catalog, libraryHides = { hides },
    )

    @After
    fun close() = db.close()

    @Test
    fun searchReadsTheSyncedXtreamCatalog() = runBlocking {
        val acc = client.verify(XtreamPanelStub.base, "demo", "demo-pass")
        accounts.upsertXtream(acc)
        assertTrue(catalog.ensure(acc).complete)

        // Surrounding spaces are expected to be ignored, with exactly one series matching.
        val found = registry().searchVod("  harbour ")
        assertEquals(emptyList<String>(), found.errors)
        val hit = found.items.single()
        assertEquals(SourceKind.XTREAM_SERIES, hit.source)
        assertEquals("301", hit.id)
        assertEquals("Harbour Lights", hit.title)
        assertEquals(acc.displayName, hit.subtitle)
        assertEquals(acc.key, hit.sourceAccountId)
    }

    @Test
    fun hiddenCategoriesAndOneLetterQueriesFindNothing() = runBlocking {
        val acc = client.verify(XtreamPanelStub.base, "demo", "demo-pass")
        accounts.upsertXtream(acc)
        catalog.ensure(acc)
        // Hides series category 20 of this account; the test expects Harbour Lights to lie in it
        // while Ocean Floor stays visible.
        hides = LibraryHides(series = setOf(CategoryRef(acc.key, "20")))

        assertEquals(emptyList<ContentItem>(), registry().searchVod("harbour").items)
        // A one-letter query returns nothing even though titles contain o.
        assertEquals(emptyList<ContentItem>(), registry().searchVod("o").items)
        assertEquals(listOf("Ocean Floor"), registry().searchVod("ocean").items.map { it.title })
    }
}
