/*
 * Checks ParentalPin hashing and encoding, and ParentalPolicy's lock and channel-zapping rules,
 * with no Android context.
 */
package com.solrivia.app.data.parental

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentalRulesTest {
    @Test
    fun pinIsSaltedAndSurvivesEncoding() {
        val pin = ParentalPin.create("1234")
        // The PIN is kept as a salted hash, and every create draws a new salt. decode returns null
        // for an empty salt or for text that is not JSON.
        assertFalse(pin.hash.contains("1234"))
        assertTrue(ParentalPin.decode(pin.encode())!!.verify("1234"))
        assertFalse(pin.verify("4321"))
        assertTrue(ParentalPin.create("1234").salt != pin.salt)
        assertNull(ParentalPin.decode("""{"salt":"","hash":"x"}"""))
        assertNull(ParentalPin.decode("not json"))
    }

    @Test
    fun categoryLocksCascadeAndZapSkipsBlockedChannels() {
        val cats = setOf(CategoryRef("acc", "5"))
        assertTrue(ParentalPolicy.channelLocked("acc", 1, "5", emptySet(), cats))
        // A channel whose category is empty is not caught by a lock on the empty category id.
        assertFalse(ParentalPolicy.channelLocked("acc", 1, "", emptySet(), setOf(CategoryRef("acc", ""))))
        assertTrue(ParentalPolicy.channelLocked("acc", 2, "6", setOf(ChannelRef("acc", 2)), cats))
        // nextPlayable wraps around the list. Stepping -1 from index 0 of 5 gives 4, and stepping
        // +1 skips blocked 1 and 2 to reach 3. When every channel is blocked it returns null.
        assertEquals(4, ParentalPolicy.nextPlayable(5, 0, -1) { false })
        assertEquals(3, ParentalPolicy.nextPlayable(5, 0, 1) { it in 1..2 })
        assertNull(ParentalPolicy.nextPlayable(5, 0, 1) { true })
    }
}
