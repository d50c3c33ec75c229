/*
 * Tests SpeedTester.stream without a network: the fakeHttp lambda answers each request with a
 * Canned status and body.
 */
package com.solrivia.app.data.speedtest

import com.solrivia.app.testing.Canned
import com.solrivia.app.testing.fakeHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedTesterTest {
    @Test
    fun aProgressiveStreamIsTimedToItsLastByteAndAMissingOneIsExplained() = runBlocking {
        val tester = SpeedTester()
        val body = ByteArray(1_000_000)
        // A 1,000,000-byte body must be counted in full and classified as PROGRESSIVE.
        val result = tester.stream(fakeHttp { Canned(200, body) }, "http://panel.example/live/u/p/1.ts", budgetMs = 5_000, minMs = 1_000)
        assertEquals(SpeedKind.PROGRESSIVE, result.kind)
        assertEquals(1_000_000L, result.bytes)
        // assertThrows takes a non-suspending block, so the call is wrapped in its own
        // runBlocking. A 404 must surface as SpeedTestException with a message naming the status.
        val e = assertThrows(SpeedTestException::class.java) {
            runBlocking { tester.stream(fakeHttp { Canned(404, "") }, "http://panel.example/live/u/p/2.ts") }
        }
        assertEquals("The server has no stream at this address (HTTP 404).", e.message)
    }
}
