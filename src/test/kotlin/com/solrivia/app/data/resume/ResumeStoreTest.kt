package com.solrivia.app.data.resume

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.data.sync.SyncClock
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Resume points: saved, removed with a tombstone, and not brought back by a pull after a clear. */
@RunWith(RobolectricTestRunner::class)
class ResumeStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = ResumeStore(context, Json { ignoreUnknownKeys = true }, SyncClock(deviceClock = { 2_000L }))

    @Test
    fun upsertRemoveAndClearKeepDeletionsForSync() = runBlocking {
        store.upsert(ResumeEntry("vod:1", "One", positionMs = 60_000L, updatedAt = 100))
        store.upsert(ResumeEntry("vod:2", "Two", positionMs = 5_000L, updatedAt = 200))
        assertEquals(60_000L, store.positionFor("vod:1"))
        store.remove("vod:2")
        assertNull(store.positionFor("vod:2"))
        assertEquals(2_000L, store.tombstones()["vod:2"])

        store.clear()
        assertTrue(store.current().isEmpty())
        // A pulled entry older than the clear is muted into a tombstone; a newer one shows.
        store.applyPulled(emptyMap()) { _, _ ->
            listOf(ResumeEntry("vod:3", "Old", updatedAt = 1_500), ResumeEntry("vod:4", "New", updatedAt = 3_000))
        }
        assertEquals(listOf("vod:4"), store.current().map { it.key })
        assertEquals(2_000L, store.tombstones()["vod:3"])
    }
}
