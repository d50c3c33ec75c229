package com.solrivia.app.data.live

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.data.XtreamPanelStub
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.catalog.db.CatalogDatabase
import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.LiveChannelRepository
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
class XtreamLiveSourceTest {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val http = OkHttpClient()
    private val client = XtreamClient(http, json, AccountsStore(ApplicationProvider.getApplicationContext(), json))
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CatalogDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    private fun source(): XtreamLiveSource {
        val acc = runBlocking { client.verify(XtreamPanelStub.base, "demo", "demo-pass") }
        val guides = GuideRepository(db)
        return XtreamLiveSource(acc, client, LiveChannelRepository(db), guides, PanelEpgClient(http, guides))
    }

    @Test
    fun categoriesChannelsAndSearchComeFromTheStoredPanelList() = runBlocking {
        val src = source()
        assertEquals(listOf("News", "Entertainment", "Sport"), src.categories().map { it.name })
        assertEquals(listOf(103, 104, 106), src.channels("2").map { it.streamId })
        assertEquals(listOf(102), src.searchChannels("civic", 5).map { it.streamId })
    }

    @Test
    fun guideShowsWhatIsOnNowAndNext() = runBlocking {
        val src = source()
        val now = System.currentTimeMillis()
        assertEquals(setOf(101, 103), src.nowPlayingTitles(listOf(101, 103, 106), now).keys)
        val row = src.guideEpg(101, 2)!!
        assertEquals(2, row.size)
        assertTrue(row[0].startMs <= now && now < row[0].stopMs)
    }

    @Test
    fun pastProgrammesOfArchivedChannelsPlayFromTimeshift() = runBlocking {
        val src = source()
        val now = System.currentTimeMillis()
        val channel = src.catchupChannels().single { it.streamId == 101 }
        val past = src.catchupDayPrograms(channel, now - 86_400_000L, now).first { it.stopMs < now }
        val url = src.catchupUrl(channel, past)!!
        assertTrue(url, url.startsWith("${XtreamPanelStub.base}/timeshift/demo/demo-pass/"))
    }
}
