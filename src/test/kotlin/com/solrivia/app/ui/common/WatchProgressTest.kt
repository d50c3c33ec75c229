/*
 * Checks two things in WatchProgress: the index built from local resume entries per panel account
 * and stream, which gives a VOD tile its fraction, and the text label for a resume point.
 */
package com.solrivia.app.ui.common

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.resume.ResumeEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The watched share a VOD tile draws, from the local resume store (Continue watching). */
class WatchProgressTest {
    /**
     * The base URL ends in a slash while the resume keys below do not, and the index still has to
     * match them.
     */
    private val account = XtreamAccount("http://panel.example:8080/", "ann", "pw")

    /**
     * Tiles are tied to the account through its key; only the stream id changes between cases.
     */
    private fun movie(id: String) =
        ContentItem(SourceKind.XTREAM_VOD, id, "Film", sourceAccountId = account.key)

    @Test
    fun resumeEntryBecomesTheTilesFraction() {
        val entries = listOf(
            ResumeEntry("xc:vod:http://panel.example:8080:ann:42", "Film", positionMs = 1_800_000, durationMs = 7_200_000),
            // Too early to count, and past the end: neither is indexed.
            ResumeEntry("xc:vod:http://panel.example:8080:ann:7", "A", positionMs = 10_000, durationMs = 7_200_000),
            ResumeEntry("xc:vod:http://panel.example:8080:ann:8", "B", positionMs = 7_200_000, durationMs = 7_200_000),
        )
        val index = WatchProgress.xtreamIndex(entries, listOf(account))
        // 1,800,000 of 7,200,000 ms is a quarter, 0.25.
        assertEquals(0.25f, WatchProgress.tileProgress(movie("42"), index)!!, 0.0001f)
        assertNull(WatchProgress.tileProgress(movie("7"), index))
        assertNull(WatchProgress.tileProgress(movie("8"), index))
        // The item's own percent wins over the local index.
        assertEquals(0.9f, WatchProgress.tileProgress(movie("42").copy(progressPercent = 0.9f), index)!!, 0.0001f)
    }

    @Test
    fun resumeLabelRoundsTheTimeLeftUp() {
        // 90 minutes left reads as 1 h 30 min; in the next case 61 s left rounds up to 2 min; at a
        // position of 15 s there is no label at all.
        assertEquals("30:00 of 2:00:00 · 1 h 30 min left", WatchProgress.label(1_800_000, 7_200_000))
        assertEquals("1:00 of 2:01 · 2 min left", WatchProgress.label(60_000, 121_000))
        assertNull(WatchProgress.label(15_000, 121_000))
    }
}
