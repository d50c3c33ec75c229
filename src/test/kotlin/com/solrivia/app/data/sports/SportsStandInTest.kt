/*
 * Fetches sports days with SportsFeedClient after StandIns.ensure(), using the app's shared JSON
 * settings. It checks one day's leagues, game ids, first kick-off, teams and networks, and then
 * that a fetch with no date returns a day with v equal to 1.
 */
package com.solrivia.app.data.sports

import com.solrivia.app.core.AppJson
import com.solrivia.app.testing.StandIns
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sports feed against the stand-in resolver's gzipped /sports days (stubs/sites/resolver.py). */
@RunWith(RobolectricTestRunner::class)
class SportsStandInTest {
    @Test
    fun aDaysGamesComeWithTheirLeaguesTeamsAndNetworks() = runBlocking {
        StandIns.ensure()
        val feed = SportsFeedClient(OkHttpClient(), AppJson.json, "https://resolver.example/")
        // The date is in yyyy-MM-dd form, and !! fails the test if no day comes back.
        val tuesday = feed.fetch("2026-12-15")!!
        assertEquals(listOf("coastal", "harbourcup"), tuesday.leagues.map { it.id })
        assertEquals(listOf("c1-20261215", "c2-20261215", "c3-20261215"), tuesday.games.map { it.id })
        val first = tuesday.games[0]
        // Kick-off is 12:30 in the Europe/London zone, converted to epoch seconds. London is at
        // UTC+0 in December, so this is 12:30 UTC.
        val kickOff = LocalDateTime.of(2026, 12, 15, 12, 30).atZone(ZoneId.of("Europe/London")).toEpochSecond()
        assertEquals(kickOff, first.start)
        assertEquals("Harbour Rovers" to "Cliffside Town", first.home.name to first.away.name)
        assertEquals(listOf("Fieldside Sport"), first.networks)
        assertEquals(1, feed.fetch()!!.v)
    }
}
