/*
 * Drives RecordingManager end to end against a loopback HTTP server that serve() rebuilds before
 * each test and stop() shuts down after it. The server streams for about three seconds. The first
 * test wires the manager's live source to that server through StreamSource and starts a recording
 * that ends 1.5 s later. It then waits for the manager's active collection to empty and checks the
 * media file and its JSON sidecar in localDir(). The second test shows that start returns
 * STORAGE_OFF when the storage mode is OFF.
 */
package com.solrivia.app.data.recordings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.GuideLoadProgress
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** Record now: a live HTTP stream is copied into local storage until the planned end. */
@RunWith(RobolectricTestRunner::class)
class RecordNowTest {
    private lateinit var server: HttpServer

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, and the test reads the real one back from
        // server.address. A backlog of 0 leaves the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A progressive "live" stream: 4 KiB every 50 ms for three seconds.
        server.createContext("/live/1.ts") { ex ->
            ex.sendResponseHeaders(200, 0)
            // Response length 0, sent just above, selects chunked transfer with no declared size,
            // as a live stream has. use closes the body after the last chunk, which ends the
            // response.
            ex.responseBody.use { out ->
                repeat(60) {
                    // 60 chunks of 4096 bytes is 245,760 bytes, paced over roughly 3 s. That is
                    // longer than the 1.5 s recording window, so the server is still sending when
                    // the planned end passes.
                    out.write(ByteArray(4096) { 0x47 })
                    // Flushing pushes each chunk to the client before the pause, so the bytes
                    // arrive progressively rather than all at once.
                    out.flush()
                    Thread.sleep(50)
                }
            }
        }
        server.start()
    }

    /**
     * A delay of 0 stops the server at once, without waiting for open exchanges.
     */
    @After
    fun stop() = server.stop(0)

    @Test
    fun recordNowSavesStreamAndSidecarToLocalStorage() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val url = "http://127.0.0.1:${server.address.port}/live/1.ts"
        val prefs = RecordingPrefs(app).apply { setMode(StorageMode.LOCAL) }
        // The live-source lambda always yields a StreamSource bound to this server's URL. The
        // SupervisorJob keeps one failing child from cancelling the rest of the scope.
        val manager = RecordingManager(
            app, OkHttpClient(), Json { ignoreUnknownKeys = true }, prefs,
            { StreamSource(url) }, CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
        // Registers 1,000,000 total, free and available blocks for localDir() with Robolectric's
        // StatFs shadow, so a free-space reading on that directory reports room.
        ShadowStatFs.registerStats(manager.localDir(), 1_000_000, 1_000_000, 1_000_000)
        val channel = XtLiveStream(name = "News", streamId = 1)
        // The end time is now + 1,500 ms, so about half of the roughly 3 s stream falls inside the
        // recording window.
        val started = manager.start(
            RecordingManager.Request("acc", "Line", channel, "Evening", System.currentTimeMillis() + 1_500),
        )
        assertTrue(started is Outcome.Ok)
        // Waits until active emits an empty collection, meaning the recording has finished.
        // withTimeout throws after 10 s, so a recorder that never ends fails the test instead of
        // hanging.
        withTimeout(10_000) { manager.active.first { it.isEmpty() } }

        // meta is read only after the recording finishes, so it carries the final byte count and
        // the completeness flag.
        val meta = (started as Outcome.Ok).value.meta.value
        // meta.error is passed as the assertion message, so a failed recording reports its own
        // reason.
        assertTrue(meta.error, meta.complete)
        val file = File(manager.localDir(), meta.fileName)
        assertTrue(file.length() > 0)
        // The byte count kept in the metadata must equal the file's length on disk.
        assertEquals(meta.bytes, file.length())
        // The sidecar shares the recording's base name with .json in place of .ts, and it must
        // contain the programme title.
        assertTrue(File(manager.localDir(), meta.fileName.removeSuffix(".ts") + ".json").readText().contains("Evening"))
    }

    @Test
    fun startIsRefusedWhileStorageIsOff() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val prefs = RecordingPrefs(app).apply { setMode(StorageMode.OFF) }
        // The source lambda returns null here, yet the expected failure is STORAGE_OFF, so the
        // storage mode alone decides this refusal.
        val manager = RecordingManager(
            app, OkHttpClient(), Json, prefs, { null }, CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
        val r = manager.start(RecordingManager.Request("acc", "Line", XtLiveStream(name = "News", streamId = 1), "", 0))
        // Both casts throw ClassCastException, failing the test, if start succeeds or fails with
        // another cause.
        val refused = (r as Outcome.Err).cause as RecordingManager.StartRefused
        assertEquals(RecordingManager.StartFailure.STORAGE_OFF, refused.kind)
    }

    /** A live source with one fixed stream URL. */
    internal class StreamSource(private val url: String) : LiveSource {
        override val displayName = "Line"
        override suspend fun categories(): List<XtCategory> = emptyList()
        override suspend fun channels(categoryId: String?): List<XtLiveStream> = emptyList()
        /**
         * Every channel gets the same URL back, while the other members return empty data.
         */
        override suspend fun streamUrl(channel: XtLiveStream): String = url
        override suspend fun shortEpg(streamId: Int, limit: Int): List<EpgProgram> = emptyList()
        override val guideUpdates: Flow<Set<Int>> = emptyFlow()
        override val guideIngestUpdates: Flow<Set<Int>> = emptyFlow()
        override val guideLoadProgress: Flow<GuideLoadProgress?> = emptyFlow()
    }
}
