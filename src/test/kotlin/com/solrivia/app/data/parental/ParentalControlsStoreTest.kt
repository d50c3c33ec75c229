/*
 * Covers ParentalControlsStore together with ParentalPolicy and ParentalSession. Locks are written
 * to the store, read back from its locked and lockedCategories flows, and then judged by
 * ParentalPolicy. Each store test starts with clearAll so that no lock or PIN carries over. The
 * last test drives ParentalSession's failure counter on its own, with a fixed now so cooldown
 * lengths come out exact.
 */
package com.solrivia.app.data.parental

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A PIN guards locked channels and categories until the session is unlocked. */
@RunWith(RobolectricTestRunner::class)
class ParentalControlsStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = ParentalControlsStore(context, Json { ignoreUnknownKeys = true })

    @Test
    fun lockedChannelAndCategoryOpenWithThePinOnly() = runBlocking {
        store.clearAll()
        store.setPin(ParentalPin.create("1234"))
        store.setChannelLocked(ChannelRef("acc", 7), true)
        store.setCategoryLocked(CategoryRef("acc", "news"), true)
        val locked = store.locked.first()
        val lockedCats = store.lockedCategories.first()
        assertTrue(ParentalPolicy.channelLocked("acc", 7, "", locked, lockedCats))
        // Channel 9 is not locked itself, but its category news is, so it is locked through the
        // category.
        assertTrue(ParentalPolicy.channelLocked("acc", 9, "news", locked, lockedCats))
        // Locks are scoped to an account, so the same channel and category under another account
        // stay open.
        assertFalse(ParentalPolicy.channelLocked("other", 7, "news", locked, lockedCats))

        val session = ParentalSession()
        // verifyPin only checks the candidate; unlocking the session is a separate call that the
        // caller makes.
        assertFalse(store.verifyPin("0000"))
        assertTrue(store.verifyPin("1234"))
        session.unlock()
        assertTrue(session.unlocked.value)
        // With the session unlocked, a locked channel's guide is shown.
        assertTrue(ParentalPolicy.epgVisible(locked = true, sessionUnlocked = session.unlocked.value))
    }

    @Test
    fun noPinStoredRefusesEveryCandidate() = runBlocking {
        store.clearAll()
        assertFalse(store.hasPin.first())
        // When no PIN is stored, even an empty candidate is refused.
        assertFalse(store.verifyPin(""))
    }

    @Test
    fun wrongPinsArmADoublingCappedCooldownThatTheRightPinClears() {
        val session = ParentalSession()
        // The first four failures cost nothing. The fifth starts a 30 s cooldown, and each further
        // failure doubles it.
        repeat(4) { assertEquals(0L, session.registerFailure(now = 1_000L)) }
        assertEquals(30_000L, session.registerFailure(now = 1_000L))
        assertEquals(60_000L, session.registerFailure(now = 1_000L))
        repeat(10) { session.registerFailure(now = 1_000L) }
        // Since now does not move, the remaining time equals the full cooldown. It grows 30, 60,
        // 120, 240 then 480 s and stays at 480,000 ms however many more failures follow.
        assertEquals(480_000L, session.cooldownRemainingMs(now = 1_000L))
        session.unlock()
        // unlock() also clears the cooldown.
        assertEquals(0L, session.cooldownRemainingMs(now = 1_000L))
    }
}
