package com.solrivia.app.data.recordings

import android.app.Application
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtLiveStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Actual recordings. Starting a recording copies the stream that's playing into storage.
 * Keeps track of the recordings that are currently running and starts and stops them.
 * At most [MAX_CONCURRENT] recordings run at once.
 */
@Singleton
class RecordingManager(
    private val app: Application,
    internal val http: OkHttpClient,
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

    /** Why a start request was refused. */
    enum class StartFailure { STORAGE_OFF, BUSY, CANCELLED }

    /** Thrown when a recording cannot begin. */
    class StartRefused(val kind: StartFailure, message: String) : Exception(message)

    /**
     * Resolves the stream URL for [channel]. Retries (attempt > 0) refresh the
     * source's streams first; odd retries on a relay-capable source try the
     * relay URL ([LiveSource.relayStreamUrl]) before the direct stream URL.
     * Returns null when resolution fails.
     */
    suspend fun resolveUrl(source: LiveSource, channel: XtLiveStream, attempt: Int): String? =
        runCatching {
            /**
             * A refresh failure also ends in null through runCatching rather than throwing.
             */
            if (attempt > 0) source.refreshStreams()
            /**
             * Attempt 1 and every odd retry try the relay first when the source supports it,
             * falling back to the direct URL if the relay gives null; attempt 0 and even retries
             * go straight to the direct URL.
             */
            val preferRelay = attempt > 0 && attempt % 2 == 1 && source.supportsRelay
            (if (preferRelay) source.relayStreamUrl(channel) else null) ?: source.streamUrl(channel)
        }.getOrNull()

    /** True when [url] points at an HLS playlist (.m3u8, query ignored). */
    fun looksHls(url: String): Boolean =
        url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

    /** 2 s · 4 s · 8 s · 16 s · 30 s cap. */
    private fun backoffMs(failures: Int): Long =
        (2_000L shl (failures - 1).coerceIn(0, 4)).coerceAtMost(30_000L)

    /**
     * Exposes the private companion constant to callers.
     */
    val maxConcurrent: Int get() = MAX_CONCURRENT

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

    /**
     * A recording in progress: its request, its live metadata and the
     * current session status.
     */
    class Active internal constructor(
        val id: String,
        val request: Request,
        initial: RecordingMeta,
    ) {
        private val _meta = MutableStateFlow(initial)
        val meta: StateFlow<RecordingMeta> = _meta.asStateFlow()

        /**
         * Volatile so flags written from another thread are seen by the coroutine running the
         * session.
         */
        @Volatile internal var stopRequested: Boolean = false
        @Volatile internal var abortReason: String? = null
        @Volatile internal var job: Job? = null

        private val _status = MutableStateFlow(Status.STARTING)
        /** Session activity. */
        val status: StateFlow<Status> = _status.asStateFlow()

        /**
         * MutableStateFlow.update retries f under a compare-and-set loop, so f may run more than
         * once and should have no side effects.
         */
        internal fun update(f: (RecordingMeta) -> RecordingMeta) {
            _meta.update(f)
        }

        internal fun setStatus(s: Status) {
            _status.value = s
        }
    }

    /** What the live session is doing right now. */
    enum class Status {
        /** Connecting for the first time. */
        STARTING,
        /** Receiving the stream. */
        RECORDING,
        /** Reopening the stream after a failure. */
        RECONNECTING
    }

    /** Launch parameters. */
    data class Request(
        val accountKey: String,
        val accountName: String,
        val channel: XtLiveStream,
        val title: String,
        val plannedEndAt: Long,
    )

    // ---- pure queries ------------------------------------------------------

    fun isRecording(channel: XtLiveStream): Boolean = active.value.any { it.request.channel.streamId == channel.streamId }

    // ---- start / stop ------------------------------------------------------

    fun stop(id: String) {
        val active = _active.value.firstOrNull { it.id == id } ?: return
        active.stopRequested = true
        active.job?.cancel()
    }

    fun stopAll(reason: String) {
        // Entries still starting are in the list too; their stopRequested flag is checked before
        // and after their job is launched.
        for (active in _active.value) {
            // Set before cancelling so the reason is in place when the job completes.
            active.abortReason = reason
            active.stopRequested = true
            active.job?.cancel()
        }
    }

    // ---- internals ---------------------------------------------------------

    /** Validates storage and limits, registers the recording and launches its capture job,
     *  all while holding [startMutex]. */
    private suspend fun startLocked(request: Request): Outcome<Active> {
        return startMutex.withLock {
            val storage = storageFor(prefs.configNow())
                ?: return refused(StartFailure.STORAGE_OFF, "Set up recording storage in Settings first.")
            if (activeFor(request.accountKey, request.channel.streamId) != null) {
                return refused(StartFailure.BUSY, "${request.channel.name} is already recording.")
            }
            if (_active.value.size >= MAX_CONCURRENT) {
                return refused(StartFailure.BUSY, "Up to $MAX_CONCURRENT recordings can run at once.")
            }
            val startedAt = System.currentTimeMillis()
            val meta = RecordingMeta(
                UUID.randomUUID().toString(),
                "",
                request.title.ifBlank { request.channel.name },
                request.channel.name,
                request.channel.streamId,
                request.channel.streamIcon,
                request.accountKey,
                request.accountName,
                startedAt,
                plannedEndAt = request.plannedEndAt
            )
            val active = Active(meta.id, request, meta)
            // The entry is added before anything can fail, so the cap and duplicate checks of the
            // next start, and stop() or stopAll(), already see it.
            _active.update { it + active }
            try {
                RecorderService.start(app, active = _active)
            } catch (e: Exception) {
                // This removal happens before the handedOff tracking below, so it is done here by
                // hand.
                _active.update { it - active }
                return Outcome.Err("Couldn't start the recording service: ${e.message ?: e.javaClass.simpleName}")
            }

            // Until the capture job owns the entry, any early exit must remove it again.
            var handedOff = false
            try {
                try {
                    val free = withContext(Dispatchers.IO) { FreeSpaceProbe(storage)() }
                    // Only 0 up to 314,572,800 bytes minus one is refused; a negative result from
                    // freeBytes() lets the recording start.
                    if (free in 0 until MIN_FREE_BYTES) {
                        return Outcome.Err("Not enough free space on ${storage.label}.")
                    }
                    if (active.stopRequested) {
                        return refused(StartFailure.CANCELLED, "Recording cancelled.")
                    }
                    val job = scope.launch { RunActiveRecording(this@RecordingManager, active, storage)() }
                    // Runs however the job ends (finished, failed or cancelled), so an entry stays
                    // in the list only while its capture job is alive.
                    job.invokeOnCompletion { _active.update { list -> list - active } }
                    active.job = job
                    handedOff = true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return Outcome.Err("Storage unavailable: ${e.message ?: e.javaClass.simpleName}")
                }
                // A stop may have arrived before the job was attached.
                if (active.stopRequested) {
                    // stop() only cancels a job it can already see; without this re-check, a stop
                    // landing between the launch and the job assignment above would be lost.
                    active.job?.cancel()
                }
                Outcome.Ok(active)
            } finally {
                // Covers every early return and thrown exception after the service started, so a
                // refused start never leaves a phantom entry.
                if (!handedOff) {
                    _active.update { it - active }
                }
            }
        }
    }

    /**
     * The engine job: resolve the channel's URL, name the file, copy until the end (reconnecting
     * with backoff), finalize the file at the end. Manual recordings stop after [MANUAL_CAP_MS].
     */
    internal suspend fun run(active: Active, storage: RecordingStorage) {
        val request = active.request
        val until = if (request.plannedEndAt > 0) request.plannedEndAt
        else active.meta.value.startedAt + MANUAL_CAP_MS
        val url = Ref.ObjectRef<String>()
        val failures = Ref.IntRef()
        val copier = Ref.ObjectRef<StreamCopier>()
        val fileName = Ref.ObjectRef<String>()
        val isHls = Ref.BooleanRef()
        val fmp4 = Ref.BooleanRef()
        val cursor = StreamCopier.HlsCursor()
        val sinkOpened = Ref.BooleanRef()
        val committed = Ref.LongRef()
        val sink = Ref.ObjectRef<BufferedRecordingSink>()
        var sidecar: String? = null
        var error = ""
        var mediaCommitted = false
        var missingSegments = 0
        var reconnectsAfterData = 0
        try {
            val source = sourceFor(request.accountKey)
                ?: throw IllegalStateException("This TV account is no longer signed in.")
            val resolve = StreamUrlResolver(url, this, source, request, failures, copier, fileName, isHls, fmp4, cursor)
            var sinceProgress = 0L
            var lastDataAt = System.currentTimeMillis()
            val onBytes: (Int) -> Unit = { n ->
                lastDataAt = System.currentTimeMillis()
                // Publishes the byte count every PROGRESS_STEP bytes rather than on every read.
                sinceProgress += n
                if (sinceProgress >= PROGRESS_STEP) {
                    sinceProgress = 0
                    sink.element?.let { s -> active.update { it.copy(bytes = s.position) } }
                }
            }
            while (!active.stopRequested && System.currentTimeMillis() < until) {
                var progressed = false
                var pendingFailure: String? = null
                active.setStatus(if (failures.element > 0) Status.RECONNECTING else if (sinkOpened.element) Status.RECORDING else Status.STARTING)
                try {
                    val streamUrl = withContext(Dispatchers.IO) { resolve() }
                    if (fileName.element == null) {
                        val ext = if (fmp4.element) "mp4" else "ts"
                        val base = withContext(Dispatchers.IO) {
                            RecordingNames.reserve(storage, request.channel.name, active.meta.value.title, active.meta.value.startedAt, ext)
                        }
                        active.update { it.copy(fileName = "$base.$ext") }
                        // The sidecar is written before copying starts, so it exists for as long as the
                        // recording file does.
                        withContext(Dispatchers.IO) {
                            storage.writeText("$base.json", json.encodeToString(RecordingMeta.serializer(), active.meta.value))
                        }
                        sidecar = "$base.json"
                        fileName.element = "$base.$ext"
                    }
                    // Each attempt gets a fresh copier from the resolver, but the same cursor. The
                    // cursor keeps HLS position across attempts, and skipped segments are counted
                    // through missingSegments.
                    // HLS resumes right after the last whole segment; a progressive stream appends at the end.
                    val s = withContext(Dispatchers.IO) {
                        RecordingSinkOpener(storage, fileName.element, sinkOpened, isHls, committed, sink)()
                    }
                    val persistedAtStart = s.persisted
                    active.setStatus(Status.RECORDING)
                    var stalled = false
                    lastDataAt = System.currentTimeMillis()
                    try {
                        coroutineScope {
                            val copy = launch(Dispatchers.IO) {
                                if (isHls.element) {
                                    copier.element.copyHls(streamUrl, cursor, s, until, onBytes, { bytes: Long, media: Boolean ->
                                        committed.element = bytes
                                        if (media) {
                                            mediaCommitted = true
                                            progressed = true
                                        }
                                    }, { n: Int -> missingSegments += n })
                                } else {
                                    copier.element.copyProgressive(streamUrl, s, until, onBytes)
                                }
                            }
                            // A stream that sends nothing for STALL_TOLERANCE_MS is dropped and
                            // reopened, since a blocked read would otherwise wait forever.
                            val watchdog = launch {
                                while (copy.isActive) {
                                    delay(1_000)
                                    if (System.currentTimeMillis() - lastDataAt > STALL_TOLERANCE_MS) {
                                        stalled = true
                                        copy.cancel()
                                    }
                                }
                            }
                            copy.join()
                            watchdog.cancel()
                        }
                        if (stalled) pendingFailure = "no data for ${STALL_TOLERANCE_MS / 1000} s"
                    } finally {
                        // NonCancellable lets the close and byte count still run after stop() has
                        // cancelled the job. Without it the suspending work here would be skipped.
                        withContext(NonCancellable) {
                            runCatching { s.close() }
                            // A progressive stream counts as progressed only if more bytes were
                            // persisted than when this attempt opened. For HLS, only a commit
                            // flagged as media sets it.
                            if (!isHls.element && s.persisted > persistedAtStart) progressed = true
                            val position = s.position
                            active.update { meta -> meta.copy(bytes = position) }
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so stop() really ends the job; the finally blocks
                    // still run.
                    throw e
                } catch (e: Exception) {
                    pendingFailure = e.message ?: e.javaClass.simpleName
                }
                // Stopping or reaching the end time leaves before the progress check. A failure in
                // the final attempt then never becomes the recording's error.
                if (active.stopRequested || System.currentTimeMillis() >= until) break
                if (progressed) {
                    if (!isHls.element) reconnectsAfterData++
                    failures.element = 0
                } else {
                    failures.element++
                    // A failed attempt resolves the URL again on the next one.
                    url.element = null
                    if (failures.element >= MAX_FAILURES) {
                        error = pendingFailure ?: ""
                        break
                    }
                }
                active.setStatus(Status.RECONNECTING)
                if (failures.element > 0) delay(backoffMs(failures.element))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Error"
        } finally {
            withContext(NonCancellable) {
                val closeError = runCatching { sink.element?.close() }.exceptionOrNull()
                // A close failure is reported only when nothing earlier already explains the
                // failure.
                if (closeError != null && error.isEmpty()) {
                    error = "couldn't finish writing: ${closeError.message}"
                }
                // If no sink was opened, this falls back to the last byte count stored in the
                // metadata.
                var bytes = sink.element?.position ?: active.meta.value.bytes
                val name = fileName.element
                if (isHls.element && name != null && sinkOpened.element) {
                    // Cut the file back to the last whole segment.
                    val trimError = runCatching { storage.openSink(name, true, committed.element).close() }.exceptionOrNull()
                    if (trimError == null) {
                        bytes = committed.element
                    } else if (error.isEmpty()) {
                        error = "couldn't trim a torn segment: ${trimError.message}"
                    }
                }
                // "Nothing was received" applies only when no other error was set. It covers an
                // empty file, or HLS where no commit was flagged as media.
                if (error.isEmpty() && (bytes == 0L || isHls.element && !mediaCommitted)) {
                    error = "nothing was received"
                }
                val gaps = if (isHls.element && missingSegments > 0) {
                    "$missingSegments segment${if (missingSegments == 1) "" else "s"} missing after a reconnect"
                } else if (!isHls.element && reconnectsAfterData > 0) {
                    "reconnected ${if (reconnectsAfterData == 1) "once" else "$reconnectsAfterData times"}, footage missing there"
                } else {
                    null
                }
                // Gaps fill the empty error, so complete becomes false, yet the event still
                // reports a save. For example, missingSegments = 3 gives "3 segments missing after
                // a reconnect".
                val savedWithGaps = error.isEmpty() && gaps != null
                if (savedWithGaps) error = gaps!!
                if (error.isEmpty()) active.abortReason?.let { error = it }
                active.update {
                    it.copy(endedAt = System.currentTimeMillis(), bytes = bytes, complete = error.isEmpty(), error = error)
                }
                val meta = active.meta.value
                var writeError: Throwable? = null
                sidecar?.let { path ->
                    writeError = runCatching {
                        storage.writeText(path, json.encodeToString(RecordingMeta.serializer(), meta))
                    }.exceptionOrNull()
                }
                // If the final write fails, the sidecar is deleted so the copy written at start,
                // still saying RECORDING, isn't left behind.
                if (writeError != null) {
                    sidecar?.let { path -> runCatching { storage.delete(path) } }
                }
                val message = if (error.isNotEmpty() && !savedWithGaps) {
                    "Recording failed: ${meta.title} ($error)"
                } else {
                    buildString {
                        append(
                            if (savedWithGaps) "Recording saved with gaps: ${meta.title} ($error)"
                            else "Recording saved: ${meta.title}"
                        )
                        writeError?.let { append(", but its details couldn't be written (${it.message})") }
                    }
                }
                // tryEmit never suspends inside the finally. The message is lost if nobody
                // collects, or if the 16-slot buffer is full.
                _events.tryEmit(message)
            }
        }
    }
}
