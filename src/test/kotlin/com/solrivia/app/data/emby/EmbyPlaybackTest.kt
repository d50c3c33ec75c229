/*
 * Checks the order in which EmbyPlayback.candidates tries sources at LOW quality. The source
 * within the bitrate cap plays directly. The one over the cap transcodes, then falls back to
 * direct play. Sources that require opening or have a blank id yield no candidate.
 */
package com.solrivia.app.data.emby

import org.junit.Assert.assertEquals
import org.junit.Test

class EmbyPlaybackTest {
    @Test
    fun directWithinTheCapThenTranscodesThenOverCapDirect() {
        val big = EmbyMediaSource(id = "big", bitrate = 30_000_000, transcodingUrl = "/Videos/1/master.m3u8")
        val small = EmbyMediaSource(id = "small", bitrate = 2_000_000)
        val opening = EmbyMediaSource(id = "live", requiresOpening = true)
        val blank = EmbyMediaSource(id = "")
        val order = EmbyPlayback.candidates(listOf(big, small, opening, blank), EmbyQuality.LOW)
            .map { it.source.id to it.method }
        assertEquals(
            listOf(
                "small" to EmbyPlayMethod.DIRECT_PLAY,
                "big" to EmbyPlayMethod.TRANSCODE,
                "big" to EmbyPlayMethod.DIRECT_PLAY,
            ),
            order,
        )
    }
}
