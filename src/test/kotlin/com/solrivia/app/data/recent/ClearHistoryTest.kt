/*
 * Checks clearing in two stores. RecentChannelsStore's SyncClock is fixed at 9,000 ms, so its
 * tombstone times are exact. ViewHistoryStore takes the clear time as an argument and reports it
 * through embyClearedAt.
 */
package com.solrivia.app.data.recent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.data.history.ViewHistoryStore
import com.solrivia.app.data.history.ViewedTitle
import com.solrivia.app.data.sync.SyncClock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Clearing channel history and watch history. */
@RunWith(RobolectricTestRunner::class)
class ClearHistoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun clearingRecentChannelsLeavesTombstonesForSync() = runBlocking {
        val store = RecentChannelsStore(context, json, SyncClock(deviceClock = { 9_000L }))
        store.record(RecentChannel("a", 1, "One", lastWatchedAt = 1))
        store.record(RecentChannel("b", 2, "Two", lastWatchedAt = 2))
        // clear with an account key removes only that account's entries; clear() with no key later
        // removes the rest.
        store.clear("a")
        assertEquals(listOf("b"), store.current().map { it.accountKey })
        store.clear()
        assertTrue(store.current().isEmpty())
        // Every cleared channel leaves a tombstone keyed as account|streamId. It is stamped with
        // the clock's 9,000, not with its lastWatchedAt.
        assertEquals(mapOf("a|1" to 9_000L, "b|2" to 9_000L), store.tombstones())
    }

    @Test
    fun clearingWatchHistoryEmptiesItAndRemembersWhen() = runBlocking {
        val store = ViewHistoryStore(context, json)
        store.record(ViewedTitle("a", "vod", 5, title = "Film", viewedAt = 10))
        assertEquals(listOf(5), store.current().map { it.streamId })
        // The time passed in, 42, is what embyClearedAt reports afterwards.
        store.clear(at = 42L)
        assertTrue(store.current().isEmpty())
        assertEquals(42L, store.embyClearedAt.first())
    }
}
