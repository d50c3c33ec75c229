/*
 * Runs MetaClient with a real OkHttpClient against the resolver that StandIns provides, after
 * StandIns.ensure(). A lookup whose TMDB id is accepted returns that id's record directly. An id
 * that names a different title falls back to searching the cleaned title. Searching the same title
 * as the wrong kind returns null.
 */
package com.solrivia.app.data.meta

import com.solrivia.app.core.AppJson
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Title metadata against the stand-in resolver's /meta (stubs/sites/resolver.py). */
@RunWith(RobolectricTestRunner::class)
class MetaStandInTest {
    @Test
    fun anIdThatNamesAnotherTitleFallsBackToTheTitleSearch() = runBlocking {
        StandIns.ensure()
        val client = MetaClient(OkHttpClient(), AppJson.json, "https://resolver.example", cacheDir = null)
        // The lookup by id succeeds even though the title passed in differs from the title
        // returned.
        val byOriginal = client.lookup(MetaKind.MOVIE, 910202, "Nordbanen")!!
        assertEquals("Northern Rails" to "/northern-rails-poster.jpg", byOriginal.title to byOriginal.posterPath)
        // 910201 is The Lighthouse Keeper, so the id is not trusted for this title.
        val searched = client.lookup(MetaKind.MOVIE, 910201, "NO| Northern Rails (2021) FHD")!!
        assertEquals(910202L, searched.tmdbId)
        assertEquals(listOf("Thriller", "Mystery"), searched.genres)
        // Searched as TV, the same title finds nothing.
        assertNull(client.lookup(MetaKind.TV, null, "Northern Rails"))
    }
}
