package com.solrivia.app.data.recordings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.testing.StandIns
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Recording storage on a real SMB share (the private Samba of stubs/smb.sh): the settings' connection
 * test, record now, and the DVR list's scan and delete.
 */
@RunWith(RobolectricTestRunner::class)
class SmbRecordingTest {
    /**
     * The Robolectric application context, shared by prefs() and the manager.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun standIns() = StandIns.ensure()

    /** The Settings form filled in for the share, as RecordingsSection saves it. */
    private suspend fun prefs(password: String) = RecordingPrefs(app).apply {
        setMode(StorageMode.SMB)
        setHost("127.0.0.1")
        setShare("recordings")
        setFolder("DVR")
        setUsername("dvr")
        // The password is the only input that varies, so a test can make the login succeed or
        // fail.
        setPassword(password)
    }

    @Test
    fun connectionTestReadsFreeSpaceAndProbesWriting() = runBlocking {
        // smb!! fails the test if SMB mode did not produce SMB settings.
        val smb = prefs("dvr-pass").configNow().smb!!
        // SMB calls are blocking network I/O, so they run on Dispatchers.IO. The probe is invoked
        // as a function, and its result must be positive.
        val free = withContext(Dispatchers.IO) { FreeSpaceProbe(SmbRecordingStorage(smb))() }
        assertTrue(free > 0)
    }

    @Test
    fun connectionTestWithWrongPasswordReportsTheLogin() = runBlocking {
        val smb = prefs("wrong").configNow().smb!!
        // The probe is expected to throw, so reaching fail() means the wrong password was
        // accepted.
        try {
            withContext(Dispatchers.IO) { FreeSpaceProbe(SmbRecordingStorage(smb))() }
            fail("connected with a wrong password")
        } catch (e: IOException) {
            // The exact user-facing wording is pinned here, so changing the message breaks this
            // test.
            assertEquals("Login failed: check the username and password", e.message)
        }
    }

    @Test
    fun recordNowToShareThenListAndDelete() = runBlocking {
        // The live URL for stream 101, using the demo user and password.
        val url = "${StandIns.XTREAM_PANEL}/live/demo/demo-pass/101.ts"
        val manager = RecordingManager(
            app, OkHttpClient(), Json { ignoreUnknownKeys = true }, prefs("dvr-pass"),
            { RecordNowTest.StreamSource(url) }, CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
        // The stand-in sends two seconds of stream at once and ends it, so the recorder reconnects
        // until the end time: saved, with gaps.
        val saved = async(start = CoroutineStart.UNDISPATCHED) { manager.events.first() }
        // The collector above starts UNDISPATCHED before this call, so it is already waiting on
        // events when the first message is emitted.
        val started = manager.start(
            RecordingManager.Request(
                "acc", "Line", XtLiveStream(name = "Harbour News 24", streamId = 101), "Evening",
                System.currentTimeMillis() + 1_500,
            ),
        )
        // started.toString() is the failure message, so an Err shows its cause.
        assertTrue(started.toString(), started is Outcome.Ok)
        // The 15 s bound leaves time for reconnects to the source and writes to the share until
        // the 1.5 s end time passes.
        withTimeout(15_000) { manager.active.first { it.isEmpty() } }
        val meta = (started as Outcome.Ok).value.meta.value
        // The first event must begin with "Recording saved", and the message itself is printed on
        // failure.
        assertTrue(saved.await(), saved.await().startsWith("Recording saved"))

        // storage() returns the backend for the current prefs, and mode SMB confirms that the
        // checks below read the share.
        val storage = manager.storage()!!
        assertEquals(StorageMode.SMB, storage.mode)
        val sidecar = meta.fileName.removeSuffix(".ts") + ".json"
        // The listing is keyed by file name; if a name repeated, the later entry would replace the
        // earlier one.
        val files = withContext(Dispatchers.IO) { storage.list() }.associateBy { it.name }
        assertTrue(meta.bytes > 0)
        // The size on the share must equal the metadata byte count. getValue throws if the
        // recording is not listed.
        assertEquals(meta.bytes, files.getValue(meta.fileName).size)
        // readTexts maps each requested name to its content, and the sidecar must contain the
        // title.
        assertTrue(withContext(Dispatchers.IO) { storage.readTexts(listOf(sidecar)) }.getValue(sidecar).contains("Evening"))

        // deleteRecording gets an empty trailing lambda, and its result reports whether the
        // sidecar was removed too.
        val deleted = deleteRecording(storage, meta.fileName, sidecar) {}
        assertTrue(deleted.sidecarRemoved)
        val left = withContext(Dispatchers.IO) { storage.list() }.map { it.name }
        // A fresh listing must contain neither the recording nor its sidecar.
        assertFalse(meta.fileName in left || sidecar in left)
    }
}
