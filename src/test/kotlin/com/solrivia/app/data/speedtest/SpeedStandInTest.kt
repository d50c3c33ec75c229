/*
 * Runs SpeedTester.internet after StandIns.ensure(), using a 1,500 ms budget, a 500 ms minimum and
 * two connections to keep the run short. It then checks the kind, that a first-byte time was
 * recorded, and that bytes and a positive rate were measured.
 */
package com.solrivia.app.data.speedtest

import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The internet speed test against the stand-in speed.cloudflare.com (stubs/sites/speed.py), kept short. */
@RunWith(RobolectricTestRunner::class)
class SpeedStandInTest {
    @Test
    fun theInternetTestTimesTheFirstByteAndCountsTheDownload() = runBlocking {
        StandIns.ensure()
        val result = SpeedTester().internet(OkHttpClient(), budgetMs = 1_500, minMs = 500, connections = 2)
        assertEquals(SpeedKind.INTERNET, result.kind)
        assertNotNull(result.firstByteMs)
        // The message shows the bytes and the transfer time, so a zero rate can be diagnosed.
        assertTrue("${result.bytes} bytes in ${result.transferMs} ms", result.bytes > 0 && result.mbps > 0.0)
    }
}
