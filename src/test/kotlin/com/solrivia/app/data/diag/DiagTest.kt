/*
 * Covers how DiagRedactor masks secrets in log text and how DiagClient turns canned start and
 * upload answers from fakeHttp into results.
 */
package com.solrivia.app.data.diag

import com.solrivia.app.testing.Canned
import com.solrivia.app.testing.fakeHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagTest {
    @Test
    fun redactionDropsCredentialsAndKeepsTheStructure() {
        // The URL's user info and everything after host and port become …, while the method,
        // scheme, host, port and the trailing word stay.
        assertEquals(
            "GET http://panel.example:8080/… failed",
            DiagRedactor.redact("GET http://bob:pw@panel.example:8080/live/bob/pw/7.ts failed"),
        )
        assertEquals("Authorization: …", DiagRedactor.redact("Authorization: Bearer abc.def"))
        // In JSON only the token's value is masked, and the quotes and the next field survive.
        assertEquals("""{"token":"…","n":1}""", DiagRedactor.redact("""{"token":"s3cret","n":1}"""))
        assertEquals("sent password=…", DiagRedactor.redact("sent password=hunter2"))
    }

    @Test
    fun startNormalizesTheKeyAndAnExpiredKeyIsRefused() = runBlocking {
        val client = DiagClient(
            fakeHttp { req ->
                when (req.url.encodedPath) {
                    "/diag/start" -> Canned(200, """{"key":"abcd-efgh"}""")
                    else -> Canned(404, """{"error":"unknown or expired key"}""")
                }
            },
            "https://resolver.example",
        )
        // The key abcd-efgh comes back as ABCDEFGH, with the dash dropped and the letters
        // uppercased.
        assertEquals(DiagClient.Result.Ok("ABCDEFGH"), client.start(mapOf("app" to "x")))
        // A 404 on upload maps to Refused, while a 404 on start maps to Failed.
        assertEquals(DiagClient.Result.Refused, client.upload("ABCDEFGH", byteArrayOf(1), "info"))
        val refusedStart = DiagClient(fakeHttp { Canned(404, "") }, "https://resolver.example").start(emptyMap())
        assertTrue(refusedStart is DiagClient.Result.Failed)
    }
}
