/*
 * Covers the sports logic without a network. It checks which feed days SportsFeedClient accepts,
 * how SportsEventClassifier picks event categories, cleans titles and assigns sports, and how
 * SportsChannelMatcher goes from a day's vocabulary and prepared channels to one match per game.
 * The matcher checks run the same game through match several times and change only the channels
 * and the guide lookup lambda. This shows how guide listings move a network match and how an event
 * channel takes precedence.
 */
package com.solrivia.app.data.sports

import com.solrivia.app.core.AppJson
import com.solrivia.app.data.sports.SportsChannelMatcher.Via
import com.solrivia.app.data.sports.SportsEventClassifier.Sport
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.testing.Canned
import com.solrivia.app.testing.fakeHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SportsTest {
    @Test
    fun feedDaysAreKeptOnlyWithSchemaOneAndADate() = runBlocking {
        // body is a var because the fakeHttp lambda reads it on each call, so reassigning it later
        // changes the response.
        var body = """{"v":1,"date":"2026-12-16","games":[{"id":"g1","league":"nba","start":1797458400}]}"""
        val feed = SportsFeedClient(fakeHttp { Canned(200, body) }, AppJson.json, "https://resolver.example")
        assertEquals("g1", feed.fetch()!!.games.single().id)
        // A day-month-year string yields null.
        assertNull(feed.fetch("16-12-2026"))
        body = """{"v":2,"date":"2026-12-16"}"""
        // A schema version of 2 is refused even with a valid date.
        assertNull(feed.fetch("2026-12-16"))
    }

    @Test
    fun eventChannelsAreSortedIntoSports() {
        val cats = listOf(XtCategory("1", "US PPV EVENTS"), XtCategory("2", "NBA PPV Cup"), XtCategory("3", "Movies"))
        // Only category "1" is kept; the league-named PPV category and Movies are not.
        assertEquals(listOf("1"), SportsEventClassifier.eventCategories(cats).map { it.id })
        // cleanTitle drops the number prefix, the time and the trailing date in parentheses,
        // leaving only the league and the matchup.
        assertEquals(
            "NFL: Eagles vs. Packers",
            SportsEventClassifier.cleanTitle("PPV 141: 11 am. NFL: Eagles vs. Packers (2026-09-07 19:00:00)"),
        )
        // These three titles pin the sport picked for each prefix and keyword, while a title with
        // nothing after its number gives null.
        assertEquals(Sport.MMA, SportsEventClassifier.classify("PPV 3: UFC heavyweight prelims")!!.sport)
        assertEquals(Sport.BOXING, SportsEventClassifier.classify("EVENT 2: Smith vs Jones")!!.sport)
        assertEquals(Sport.OTHER, SportsEventClassifier.classify("ESPN+ 4: Smith vs Jones")!!.sport)
        assertNull(SportsEventClassifier.classify("PPV 03"))
    }

    @Test
    fun gamesMatchEventChannelsThenGuideConfirmedNetworks() {
        // Game start is in epoch seconds, while guide listings use milliseconds, hence the * 1000
        // below.
        val start = 1_797_458_400L
        fun team(name: String, short: String) = SportsTeam(name = name, short = short)
        val game = SportsGame(
            id = "g1", league = "nba", start = start,
            home = team("Boston Celtics", "Celtics"), away = team("Los Angeles Lakers", "Lakers"),
            networks = listOf("ESPN"),
        )
        val espn2 = XtLiveStream(num = 1, name = "US| ESPN 2 HD", streamId = 10)
        val espnSd = XtLiveStream(num = 2, name = "US| ESPN SD", streamId = 11)
        val espnHd = XtLiveStream(num = 3, name = "US| ESPN FHD", streamId = 12)
        val leagues = listOf(SportsLeague("nba", "NBA", "Basketball"))
        val day = SportsDay(v = 1, date = "2026-12-16", leagues = leagues, games = listOf(game))
        val vocab = SportsChannelMatcher.vocabulary(day)
        // A channel sharing nothing with the day's vocabulary is not kept.
        assertFalse(SportsChannelMatcher.keep(XtLiveStream(name = "Cartoons 24/7"), vocab))
        // Three channels of one network family: "2 HD", "SD" and "FHD".
        val prepared = SportsChannelMatcher.prepare(listOf(espn2, espnSd, espnHd))
        val listing = EpgProgram("NBA: Lakers at Celtics", "", start * 1000, start * 1000 + 3 * 3600_000)
        val cats = emptyList<XtCategory>()

        // With no guide read, the candidates come from names alone. FHD channel 12 ranks before SD
        // 11, the "2" channel 10 is left out, and the match is 12 without guide confirmation.
        val unread = SportsChannelMatcher.match(day.games, leagues, prepared, cats, emptyMap()) { null }
        assertEquals(listOf(12, 11), unread.networkCandidates["g1"])
        assertEquals(Pair(12, false), unread.matches["g1"]!!.let { it.channel.streamId to it.epgConfirmed })

        // Channel 12's guide now shows another programme while 11's shows the game, so the match
        // moves to 11 via NETWORK and is confirmed.
        val guides = mapOf(12 to listOf(listing.copy(title = "SportsCenter")), 11 to listOf(listing))
        val read = SportsChannelMatcher.match(day.games, leagues, prepared, cats, emptyMap()) { guides[it] }
        assertEquals(Triple(11, Via.NETWORK, true), read.matches["g1"]!!.let { Triple(it.channel.streamId, it.via, it.epgConfirmed) })

        // An event channel naming the league and both teams wins over the network channel, with
        // the match made via EVENT.
        val event = XtLiveStream(num = 9, name = "PPV 4: NBA: Lakers vs Celtics", streamId = 40)
        val withEvent = SportsChannelMatcher.prepare(listOf(espnHd, event))
        val m = SportsChannelMatcher.match(day.games, leagues, withEvent, cats, emptyMap()) { null }.matches["g1"]!!
        assertTrue(m.via == Via.EVENT && m.channel.streamId == 40)
        // The same teams under another league's prefix match nothing once that league is among the
        // day's leagues.
        val otherLeague = SportsChannelMatcher.prepare(listOf(XtLiveStream(name = "NHL: Lakers vs Celtics", streamId = 41)))
        val nhlDay = leagues + SportsLeague("nhl", "NHL", "Hockey")
        assertTrue(SportsChannelMatcher.match(day.games, nhlDay, otherLeague, cats, emptyMap()) { null }.matches.isEmpty())
    }
}
