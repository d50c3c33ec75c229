/*
 * Checks DiagClient against a running resolver. start returns an upload key, an upload of a
 * gzip-compressed log is accepted under that key, and the info text is written to a file named
 * after the key.
 */
package com.solrivia.app.data.diag

import com.solrivia.app.testing.StandIns
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The diagnostics upload against the stand-in resolver's /diag (stubs/sites/resolver.py). */
@RunWith(RobolectricTestRunner::class)
class DiagStandInTest {
    @Test
    fun aStartedUploadIsStoredUnderItsKey() = runBlocking {
        StandIns.ensure()
        val client = DiagClient(OkHttpClient(), "https://resolver.example")
        val key = (client.start(mapOf("app" to "0.1.54", "reason" to "test")) as DiagClient.Result.Ok).detail
        // The key must be eight characters drawn from capital letters and digits, excluding I, L,
        // O, 0 and 1.
        assertTrue(key, Regex("[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}").matches(key))
        val log = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("log line".toByteArray()) } }
        assertEquals(DiagClient.Result.Ok(key), client.upload(key, log.toByteArray(), "SolriVia 0.1.54\u00e9"))
        // The server writes to target/stubs-state/diag. single() requires exactly one .info file
        // for this key, and its text lacks the trailing é that was sent in the info.
        val stored = File("target/stubs-state/diag").listFiles { f -> f.name.startsWith("$key-") && f.name.endsWith(".info") }!!
        assertEquals("SolriVia 0.1.54", stored.single().readText())
    }
}
