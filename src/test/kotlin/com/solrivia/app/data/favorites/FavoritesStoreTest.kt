/*
 * Drives FavoritesStore through toggling and reordering favourite channels, then reads the results
 * back through currentChannels and channelTombstones. The SyncClock's device clock is fixed at
 * 5,000 ms, so every addedAt and tombstone time the store writes can be checked exactly.
 */
package com.solrivia.app.data.favorites

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.data.sync.SyncClock
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favourite live channels, toggled and put in the viewer's order. */
@RunWith(RobolectricTestRunner::class)
class FavoritesStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Because of the fixed clock, both the add time and the later tombstone time come out as
     * 5,000.
     */
    private val store = FavoritesStore(context, Json { ignoreUnknownKeys = true }, SyncClock(deviceClock = { 5_000L }))

    @Test
    fun toggleAddsThenRemovesWithATombstone() = runBlocking {
        val fav = FavoriteChannel("fav-a", 11, "One", num = 1)
        assertTrue(store.toggleChannel(fav))
        assertEquals(5_000L, store.currentChannels().single { it.accountKey == "fav-a" }.addedAt)
        // A second toggle of the same channel returns false and removes it. It also records a
        // tombstone keyed as account|streamId, here fav-a|11.
        assertFalse(store.toggleChannel(fav))
        assertTrue(store.currentChannels().none { it.accountKey == "fav-a" })
        assertEquals(5_000L, store.channelTombstones()["fav-a|11"])
    }

    @Test
    fun reorderSetsTheGuideOrderOfOneAccount() = runBlocking {
        listOf(1, 2, 3).forEach { store.setChannelFavorite(FavoriteChannel("fav-b", it, "Ch $it", num = it), true) }
        // Account fav-c also gets stream 2, so the reorder below must change only fav-b's entries.
        store.setChannelFavorite(FavoriteChannel("fav-c", 2, "Other", num = 2), true)
        store.reorderChannels("fav-b", listOf(3, 1))
        val mine = store.currentChannels().filter { it.accountKey == "fav-b" }.inGuideOrder()
        // 3 and 1 take ranks 1 and 2; 2 was left out of the order and falls back to number order.
        assertEquals(listOf(3, 1, 2), mine.map { it.streamId })
        // fav-c's rank stays 0, which shows that reorderChannels is scoped to the account it is
        // given.
        assertEquals(0, store.currentChannels().single { it.accountKey == "fav-c" }.rank)
    }
}
