package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.data.engine.AutoMemory
import com.solrivia.app.data.engine.EngineConfig
import com.solrivia.app.playback.PictureMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LivePlayerViewModel(
    private val graph: AppGraph,
    private val accountKey: String,
) : ViewModel() {

    fun removeReminder(id: String, generation: String) {
        viewModelScope.launch {
            try {
                graph.epgReminders.dismiss(id, generation)
                setActionMessage("Reminder removed")
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation is not reported as a failed removal.
                throw cancelled
            } catch (e: Exception) {
                setActionMessage("Couldn't remove the reminder. Please try again.")
            }
        }
    }

    fun setChannelPictureMode(streamId: Int, mode: PictureMode) {
        viewModelScope.launch {
            try {
                graph.prefs.setChannelPictureMode(accountKey, streamId, mode)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                setActionMessage("Couldn't save picture size. Please try again.")
            }
        }
    }

    /** Last known engine settings for this account. */
    var engineConfig: EngineConfig by mutableStateOf(EngineConfig())
        private set

    private var pendingWrites = 0
    /** Bumped on every mirror, so a read-back started before it is dropped. */
    private var mirrorGeneration: Int = 0
    /** One mutex over every write, so they run one at a time. */
    private val engineWrites = Mutex()
    /** Completes once the engine config has been loaded. */
    private val engineConfigLoaded = CompletableDeferred<Unit>()

    suspend fun awaitEngineConfig() {
        engineConfigLoaded.await()
    }

    /** Mirror local truth ahead of the disk echo. */
    internal fun mirror(cfg: EngineConfig) {
        // Shown at once, ahead of the stored value, so the UI doesn't wait for the disk.
        engineConfig = cfg
        mirrorGeneration++
    }

    /** Queue one write under the write lock, then re-read the stored config once all writes are done. */
    private fun persist(write: suspend () -> Unit) {
        // Counted before launching, so a second persist call made before this coroutine runs still
        // holds off the re-read; viewModelScope runs on the main dispatcher, so the counter
        // changes on one thread.
        pendingWrites++
        viewModelScope.launch {
            try {
                try {
                    engineWrites.withLock { write() }
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancellation of the scope is not reported as a failed save.
                    throw cancelled
                } catch (e: Exception) {
                    showMessage("Couldn't save the player setting")
                }
            } finally {
                pendingWrites--
                // Re-seed only once every write has landed, and only if the mirror stands.
                if (pendingWrites == 0 && isActive) {
                    // Captured before the suspending read; a mirror during the read bumps the
                    // generation, and the result is then dropped.
                    val generation = mirrorGeneration
                    // A failed read leaves the mirrored config as it is.
                    runCatching { graph.engineOverrides.config(accountKey).first() }
                        .onSuccess { cfg ->
                            if (pendingWrites == 0 && mirrorGeneration == generation) {
                                // This also bumps the generation, so an older read-back still in
                                // flight is dropped.
                                mirror(cfg)
                            }
                        }
                }
            }
        }
    }

    val accountEngine: String get() = engineConfig.accountDefault

    /** A channel's exact override -- null when the channel has none. */
    fun channelEngine(streamId: Int): String? = engineConfig.channels[streamId.toString()]

    /** The stamped last-known-good record for this channel, when one exists. */
    fun autoMemory(streamId: Int): AutoMemory? = engineConfig.auto[streamId.toString()]

    /** Memory counts only while its stamp still matches the current engine stamp. */
    fun hasValidMemory(streamId: Int): Boolean = autoMemory(streamId)?.stamp == engineStamp
}
