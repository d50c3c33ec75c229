package com.solrivia.app.data.recordings

import android.app.Application
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.live.LiveSource
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class RecordingManager(
    private val app: Application,
    private val http: OkHttpClient,
    private val json: Json,
    val prefs: RecordingPrefs,
    private val sourceFor: suspend (accountKey: String) -> LiveSource?,
    private val scope: CoroutineScope,
) {
    private val _active = MutableStateFlow<List<Active>>(emptyList())
    val active: StateFlow<List<Active>> = _active.asStateFlow()

    /**
     * No replay: events emitted with no collector are dropped, and slow collectors get up to 16
     * queued before emit suspends.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /**
     * Holds the default RecordingConfig() until the collector in init delivers the saved value.
     */
    private val _config = MutableStateFlow(RecordingConfig())
    val config: StateFlow<RecordingConfig> = _config.asStateFlow()

    private val startMutex = Mutex()
    init {
        // Keep a live copy of the saved configuration.
        scope.launch { prefs.config.collect { _config.value = it } }
    }

    private companion object {
        /**
         * 21,600,000 ms is 6 hours; 314,572,800 bytes is 300 MiB; 524,288 is 512 KiB.
         */
        const val MANUAL_CAP_MS = 21_600_000L
        const val MAX_CONCURRENT = 2
        const val MAX_FAILURES = 10
        const val MIN_FREE_BYTES = 314_572_800L
        const val PROGRESS_STEP = 524_288
        const val STALL_TOLERANCE_MS = 30_000L
    }

    /** Why a start was refused, machine-readable so callers can react precisely
     *  without parsing the human message. */
    enum class StartFailure { STORAGE_OFF, BUSY, CANCELLED }

    /** A start was refused. Carries [kind] for precise reaction; still reported to the
     *  user by its [message]. */
    class StartRefused(val kind: StartFailure, message: String) : Exception(message)

    /** Builds an Err whose cause is a [StartRefused] of the given [kind]. */
    private fun refused(kind: StartFailure, message: String) = Outcome.Err(message, StartRefused(kind, message))

    /** The active recording for the given source+channel, or null if it isn't being
     *  recorded right now. */
    fun activeFor(accountKey: String, streamId: Int): Active? =
        _active.value.firstOrNull { it.request.accountKey == accountKey && it.request.channel.streamId == streamId }

    /** Starts a recording on the manager scope. */
    suspend fun start(request: Request): Outcome<Active> {
        // Any failure other than cancellation is mapped to a plain Err; cancellation propagates.
        return scope.async {
            // Runs on the manager scope, so cancelling the caller abandons only the await and
            // startLocked carries on; caught failures never fail the scope.
            try {
                startLocked(request)
            } catch (e: CancellationException) {
                // Rethrown so catching Throwable below doesn't turn cancellation into an ordinary
                // Err.
                throw e
            } catch (t: Throwable) {
                Outcome.Err("Couldn't start recording: ${t.message ?: t.javaClass.simpleName}")
            }
        }.await()
    }

    fun localDir(): File {
        // getExternalFilesDir returns null when external storage is unavailable, so fall back to
        // internal storage.
        val ext = app.getExternalFilesDir(null) ?: app.filesDir
        return File(ext, "Recordings")
    }

    /** The configured backend for [config], or null when nothing valid is configured.
     *  Pure (no io). */
    fun storageFor(config: RecordingConfig): RecordingStorage? = when (config.mode) {
        StorageMode.OFF -> null
        StorageMode.LOCAL -> LocalRecordingStorage(localDir())
        // SMB mode without saved SMB settings yields null, the same as OFF.
        StorageMode.SMB -> config.smb?.let { SmbRecordingStorage(it) }
    }

    /**
     * Reads prefs directly rather than the config flow, which may still hold the default.
     */
    suspend fun storage(): RecordingStorage? = storageFor(prefs.configNow())

}
