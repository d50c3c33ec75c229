/*
 * Tests MetaClient against a fake HTTP layer that records each requested URL and answers according
 * to the q query parameter. The first test covers three things: how lookup cleans a raw listing
 * title into a query and a year, how TitleDetails.fillMissing keeps existing fields and fills the
 * rest, and how rejected or absent answers come back as null. The second test shows a 429 with
 * Retry-After holding back every search until the injected clock passes the wait.
 */
package com.solrivia.app.data.meta

import com.solrivia.app.core.AppJson
import com.solrivia.app.testing.Canned
import com.solrivia.app.testing.fakeHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetaClientTest {
    @Test
    fun aTitleSearchFillsTheGapsAndMisfitsOrAbsencesAreNotReturned() = runBlocking {
        val asked = mutableListOf<String>()
        val client = MetaClient(
            fakeHttp { req ->
                asked += req.url.toString()
                // The Old reply carries v 2 instead of 1 and must yield null. The 404 carries a 60
                // s max-age.
                when (req.url.queryParameter("q")) {
                    "The Chosen" -> Canned(
                        200,
                        """{"v":1,"tmdbId":68004,"title":"The Chosen","overview":"Jesus.","posterPath":"/p.jpg",
                           "year":2017,"runtimeMin":135,"genres":["Drama"],"rating":8.64,
                           "cast":[{"name":"Jonathan Roumie","character":"Jesus","profilePath":"/j.jpg"}],"trailer":"abcdef123"}""",
                    )
                    "Old" -> Canned(200, """{"v":2,"tmdbId":1,"title":"Old"}""")
                    else -> Canned(404, "", listOf("Cache-Control", "max-age=60"))
                }
            },
            AppJson.json, "https://resolver.example", cacheDir = null,
        )
        // The prefix before the bar, the bracketed tag and the year in parentheses are all
        // removed. The request asks for The Chosen with year 2017, and only one request is sent.
        val meta = client.lookup(MetaKind.TV, null, "US| The Chosen (2017) [4K]")!!
        assertEquals("https://resolver.example/meta/tv?q=The%20Chosen&year=2017", asked.single())
        // fillMissing keeps the plot that is already set and takes the poster, runtime, rating,
        // trailer and cast from the lookup.
        val filled = TitleDetails(plot = "Own plot").fillMissing(meta)
        assertEquals("Own plot", filled.plot)
        assertEquals("https://image.tmdb.org/t/p/w780/p.jpg", filled.posterUrl)
        // 135 minutes renders as 2:15:00 and a rating of 8.64 shows as 8.6. Poster paths get the
        // w780 image base and cast photos get the w185 base.
        assertEquals(Triple("2:15:00", "8.6", "abcdef123"), Triple(filled.runtime, filled.rating, filled.trailerYouTubeId))
        assertEquals(CastMember("Jonathan Roumie", "Jesus", "https://image.tmdb.org/t/p/w185/j.jpg"), filled.cast.single())
        assertNull(client.search(MetaKind.MOVIE, "Old", null))
        assertNull(client.search(MetaKind.MOVIE, "Nothing", null))
        // Asking twice for an absent title sends only one request, because the earlier 404 answer
        // is reused for the second call.
        assertNull(client.search(MetaKind.MOVIE, "Nothing", null))
        assertEquals(1, asked.count { "Nothing" in it })
    }

    @Test
    fun aRateLimitHoldsEveryLookupBackForItsRetryAfter() = runBlocking {
        var nowMs = 0L
        var asked = 0
        val client = MetaClient(
            fakeHttp { asked++; Canned(429, "", listOf("Retry-After", "120")) },
            AppJson.json, "https://resolver.example", cacheDir = null, now = { nowMs },
        )
        assertNull(client.search(MetaKind.MOVIE, "Old", null))
        // At 119 s, one second before the 120 s Retry-After ends, even a different kind and title
        // is held back with no request sent.
        nowMs = 119_000
        assertNull(client.search(MetaKind.TV, "Other", 2020))
        assertEquals(1, asked)
        nowMs = 120_000
        // At exactly 120 s the hold is over and a new request goes out.
        assertNull(client.search(MetaKind.TV, "Other", 2020))
        assertEquals(2, asked)
    }
}
