/*
 * Exercises XtreamLiveSource from start to finish. A real XtreamClient verifies the demo login,
 * and the resulting account feeds a source backed by an in-memory Room CatalogDatabase. The first
 * three tests build the source directly through source(). The last two go through the app graph,
 * so the extra XMLTV feeds and portal bindings saved in the graph's stores change what guideEpg
 * and shortEpg return. The assertions cover categories, per-category channels, search, now-playing
 * titles, guide rows and timeshift catch-up URLs.
 */
package com.solrivia.app.data.live

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.data.XtreamPanelStub
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.catalog.db.CatalogDatabase
import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.LiveChannelRepository
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.xtream.PanelEpgClient
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtreamClient
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamLiveSourceTest {
    /**
     * With coerceInputValues, panel JSON holding nulls for non-nullable fields with defaults, or
     * unknown enum values, falls back to the defaults instead of failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val http = OkHttpClient()
    private val client = XtreamClient(http, json, AccountsStore(ApplicationProvider.getApplicationContext(), json))
    /**
     * JUnit creates a new test instance per test, so each test gets a fresh, empty in-memory
     * catalog; close() releases it afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CatalogDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    /**
     * Verifies the demo login on every call. The one GuideRepository is handed to both the source
     * and PanelEpgClient.
     */
    private fun source(): XtreamLiveSource {
        val acc = runBlocking { client.verify(XtreamPanelStub.base, "demo", "demo-pass") }
        val guides = GuideRepository(db)
        return XtreamLiveSource(acc, client, LiveChannelRepository(db), guides, PanelEpgClient(http, guides))
    }

    @Test
    fun categoriesChannelsAndSearchComeFromTheStoredPanelList() = runBlocking {
        val src = source()
        // Categories come back in the panel's stored order, and channels takes the category id as
        // a string.
        assertEquals(listOf("News", "Entertainment", "Sport"), src.categories().map { it.name })
        assertEquals(listOf(103, 104, 106), src.channels("2").map { it.streamId })
        assertEquals(listOf(102), src.searchChannels("civic", 5).map { it.streamId })
    }

    @Test
    fun guideShowsWhatIsOnNowAndNext() = runBlocking {
        val src = source()
        val now = System.currentTimeMillis()
        // Only channels with a programme on at now appear as keys. 106 has none, so it is absent
        // from the map.
        assertEquals(setOf(101, 103), src.nowPlayingTitles(listOf(101, 103, 106), now).keys)
        // guideEpg can return null, hence the !!. Asking for 2 gives exactly two entries, and the
        // first one spans now.
        val row = src.guideEpg(101, 2)!!
        assertEquals(2, row.size)
        assertTrue(row[0].startMs <= now && now < row[0].stopMs)
    }

    @Test
    fun pastProgrammesOfArchivedChannelsPlayFromTimeshift() = runBlocking {
        val src = source()
        val now = System.currentTimeMillis()
        val channel = src.catchupChannels().single { it.streamId == 101 }
        // Looks back one day (86,400,000 ms) and takes the first programme whose stop time is
        // already before now.
        val past = src.catchupDayPrograms(channel, now - 86_400_000L, now).first { it.stopMs < now }
        val url = src.catchupUrl(channel, past)!!
        // The catch-up URL is the panel base plus the timeshift path, followed by the account's
        // username and password.
        assertTrue(url, url.startsWith("${XtreamPanelStub.base}/timeshift/demo/demo-pass/"))
    }

    /**
     * This is a getter, so each access resolves the app graph from the current Robolectric
     * application.
     */
    private val graph get() = getAppGraph(ApplicationProvider.getApplicationContext<App>())

    /** An extra XMLTV feed reaches the line's guide once it is enabled for that line. */
    @Test
    fun anExtraGuideEnabledForTheLineFillsItsRows() = runBlocking {
        StandIns.ensure()
        val account = client.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
        val feed = "${StandIns.XTREAM_PANEL}/xmltv.php?username=demo&password=demo-pass"
        // Adding the feed does not by itself change the line's guide; the feed must also be
        // enabled for the account.
        graph.extraEpgStore.addSource(feed)
        // Loop Music has no guide of its own; its tag points it at Harbour News 24's feed channel.
        graph.extraEpgStore.setTag(account.key, 106, "harbournews24.demo")
        val src = graph.liveSourceFor(account.key)
        // Before the feed is enabled, channel 106's guide is empty but not null.
        assertEquals(emptyList<EpgProgram>(), src.guideEpg(106, 2))
        graph.extraEpgStore.setSourceEnabled(feed, account.key, true)
        // After enabling, the row fills without anything the test can await. The test therefore
        // polls, waiting 100 ms after each fetch, for up to 30 s until the row is non-empty.
        val row = withTimeout(30_000) {
            var row = src.guideEpg(106, 2)
            while (row.isNullOrEmpty()) row = src.guideEpg(106, 2).also { delay(100) }
            row
        }
        val harbourNews = setOf("Morning Briefing", "World Desk", "Market Watch", "Weather Roundup")
        // Every title must be one of the tagged feed channel's programmes. On failure, the message
        // lists the titles that were seen.
        assertTrue(row.map { it.title }.toString(), row.all { it.title in harbourNews })
    }

    /** A portal-bound line's guide is the resolver's, not the panel's. */
    @Test
    fun aPortalBoundLinesGuideComesFromTheResolver() = runBlocking {
        StandIns.ensure()
        val account = client.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass")
            .copy(catalogKey = "17c2b18f17f6e19d4f2b5cf17c720be40555fc97")
        graph.accounts.upsertXtream(account)
        // Both the account and its portal binding are stored before liveSourceFor is called for
        // that key.
        graph.portal.save(PortalBinding("demo_portal", "https://portal.example", ownedAccountKeys = listOf(account.key)))
        val source = graph.liveSourceFor(account.key)
        val row = source.guideEpg(103, 2)!!
        // Lantern Drama's programmes in the resolver's data; the panel has others on it.
        val resolverTitles = setOf("Harbour Lights", "The Weekend Garden", "Feature Film")
        assertTrue(row.map { it.title }.toString(), row.isNotEmpty() && row.all { it.title in resolverTitles })
        // The player's Now/Next come from the same guide.
        val nowNext = source.shortEpg(103, 2)
        assertTrue(nowNext.map { it.title }.toString(), nowNext.isNotEmpty() && nowNext.all { it.title in resolverTitles })
    }
}
