/*
 * Tests the XMLTV guide parser in two parts: how it reads timestamps, and how it turns a guide
 * document into programmes grouped by stream id. For timestamps, it covers offsets, named zones,
 * the 24:00 hour and invalid values. For guides, every case goes through one helper that feeds a
 * string in as a byte stream, maps a single channel id to stream 7 and uses a wide time window.
 * The tests also check that open-ended programmes are closed off and that non-guides and internal
 * DTD subsets are refused.
 */
package com.solrivia.app.data.xtream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class XmltvParserTest {
    /**
     * The default window from 0 to 4,000,000,000 reaches well past the noon value of 1,797,422,400
     * used below, so no programme in these tests falls outside it.
     */
    private fun parse(xml: String, from: Long = 0L, to: Long = 4_000_000_000L) =
        XmltvParser.parse(xml.byteInputStream(), mapOf("one.uk" to listOf(7)), from, to)

    @Test
    fun timestampsHonourOffsetsNamedZonesAndMidnight() {
        // 2026-12-16 12:00:00 UTC
        val noon = 1_797_422_400L
        assertEquals(noon, XmltvParser.parseTimestamp("20261216120000"))
        // A +0200 offset is two hours ahead of UTC, so 14:00 local comes back to noon; the named
        // zone on the next line must give the same two-hour shift.
        assertEquals(noon, XmltvParser.parseTimestamp("20261216140000 +0200"))
        assertEquals(noon, XmltvParser.parseTimestamp("20261216140000 CEST"))
        // Twelve digits with no seconds are accepted; 06:30 at -0530 adds five and a half hours
        // and lands on 12:00.
        assertEquals(noon, XmltvParser.parseTimestamp("202612160630 -0530"))
        // Hour 24:00:00 rolls over to the following midnight, twelve hours after noon, which is
        // noon plus 43,200 seconds.
        assertEquals(noon + 12 * 3600, XmltvParser.parseTimestamp("20261216240000"))
        // An impossible calendar day, a 24:30 time past the single allowed midnight and an unknown
        // zone name each give null rather than a guessed instant.
        assertNull(XmltvParser.parseTimestamp("20260230120000"))
        assertNull(XmltvParser.parseTimestamp("20261216243000"))
        assertNull(XmltvParser.parseTimestamp("20261216120000 XYZ"))
    }

    @Test
    fun programmesMapToStreamIdsAndOpenEndsStopAtTheNextStart() {
        val guide = parse(
            """<?xml version="1.0"?><tv>
            <channel id="one.uk"><display-name>One</display-name></channel>
            <programme channel="one.uk" start="20261216120000 +0000" stop="20261216130000 +0000"><title>News</title><desc>Headlines</desc></programme>
            <programme channel="one.uk" start="20261216130000 +0000"><title>Film</title></programme>
            <programme channel="one.uk" start="20261216150000 +0000" stop="20261216160000 +0000"><title>Quiz</title></programme>
            <programme channel="other" start="20261216120000 +0000" stop="20261216130000 +0000"><title>Elsewhere</title></programme>
            </tv>""",
        )
        val programmes = guide.getValue(7)
        assertEquals(listOf("News", "Film", "Quiz"), programmes.map { it.title })
        assertEquals("Headlines", programmes[0].description)
        // Film has no stop, so it ends where the next programme on the same stream starts (Quiz at
        // 15:00), not at the end of the window.
        assertEquals(programmes[2].startMs, programmes[1].stopMs)
        // The programme on the unmapped channel is dropped entirely, so no key other than 7
        // appears.
        assertEquals(setOf(7), guide.keys)
    }

    @Test
    fun refusesNonGuidesAndInternalSubsets() {
        assertThrows(XmltvParser.NotAGuide::class.java) { parse("<rss></rss>") }
        assertThrows(XmltvParser.Refused::class.java) {
            // An internal DTD subset that declares an entity is refused with its own exception,
            // separate from the one for a root that isn't a guide.
            parse("""<?xml version="1.0"?><!DOCTYPE tv [<!ENTITY x "boom">]><tv></tv>""")
        }
    }
}
