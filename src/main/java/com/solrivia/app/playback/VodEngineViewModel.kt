package com.solrivia.app.playback

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.data.engine.AutoMemory
import com.solrivia.app.data.engine.VodEngineConfig
import com.solrivia.app.playback.engine.EngineChoice
import com.solrivia.app.playback.engine.EngineStamp
import com.solrivia.app.playback.engine.VodEngineKey
import com.solrivia.app.playback.engine.VodEngineKeys
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the VOD engine override config for one scope: loads it, mirrors edits locally and
 * persists them through the engine override store.
 */
class VodEngineViewModel(private val graph: com.solrivia.app.AppGraph, private val scope: String) : ViewModel() {

    /** The current per-title overrides, scope default and remembered auto choices. */
    var config by mutableStateOf(VodEngineConfig())
        private set

    /** Completes once the first config load lands, or after repeated load failures. */
    private val configLoaded = CompletableDeferred<Unit>()
    /**
     * Also returns after repeated load failures, when config may still be the empty default.
     */
    suspend fun awaitConfig() = configLoaded.await()

    /** Short status shown next to the engine menu. */
    var message by mutableStateOf<String?>(null)
        private set

    fun clearMessage() { message = null }
    private fun showMessage(text: String) { message = text }

    /** Bumped on every local mirror, so a reload after a write can tell whether it is stale. */
    private var mirrorGeneration = 0
    /** Writes launched but not yet finished. */
    private var pendingWrites = 0
    /** Serializes engine override writes so they reach the store one at a time. */
    private val engineWrites = kotlinx.coroutines.sync.Mutex()
    /** In-memory edit counter per item. Auto-remember writes that overlap an explicit engine edit
     *  are stale and must not override the user's current choice. */
    private val engineEditsByItem = LinkedHashMap<String, Int>()

    // ---- initial load, retried on failure ----
    init {
        viewModelScope.launch {
            graph.engineOverrides.vodConfig(scope)
                .retryWhen { cause, attempt ->
                    if (cause is kotlinx.coroutines.CancellationException) return@retryWhen false
                    // After the third failed attempt, open the gate anyway so waiting launches
                    // proceed as if there were no override.
                    if (attempt >= 2 && !configLoaded.isCompleted) configLoaded.complete(Unit)
                    // Backoff grows by 250 ms per attempt and is capped at 5 s, e.g. 250, 500, 750
                    // ms, with 5 s reached from the twentieth attempt on; retries never stop
                    // except on cancellation.
                    delay(((attempt + 1) * 250L).coerceAtMost(5_000L))
                    true
                }
                .collect { cfg ->
                    // Don't overwrite local edits while their writes are still pending.
                    if (pendingWrites == 0) mirror(cfg)
                    // Completes only once; later emissions still mirror but leave the gate as it
                    // is.
                    if (!configLoaded.isCompleted) configLoaded.complete(Unit)
                }
        }
    }

    /** The stamp that remembered VOD choices are checked against. */
    val stamp: String
        get() = EngineStamp.vod(Build.FINGERPRINT, "1.7.1")

    /** True when this title's remembered engine carries the current stamp. */
    fun hasValidMemory(key: VodEngineKey): Boolean = config.auto[key.item]?.stamp == stamp

    fun label(key: VodEngineKey): String {
        val effective = VodEngineKeys.effectiveOverride(config, key)
        // Order matters: an explicit override beats the default, and the default beats a
        // remembered choice.
        return when {
            effective == "vlc" -> "Player: VLC"
            effective == "exo" -> "Player: ExoPlayer"
            config.default == "vlc" -> "Player: Auto (default: VLC)"
            config.default == "exo" -> "Player: Auto (default: ExoPlayer)"
            // A memory with an old stamp does not count, so it shows as plain Auto.
            hasValidMemory(key) -> "Player: Auto (VLC remembered)"
            else -> "Player: Auto"
        }
    }

    /** Count of this ViewModel's explicit edits that affect [key]'s item or its group. Callers
     *  snapshot it before an auto decision and compare again before writing, so a choice the user
     *  made in between is not overwritten. */
    fun engineEdits(key: VodEngineKey): Int =
        (engineEditsByItem[key.item] ?: 0) + (key.group?.takeIf { it != key.item }?.let { engineEditsByItem[it] } ?: 0)

    private fun noteEngineEdit(itemKey: String) {
        engineEditsByItem[itemKey] = (engineEditsByItem[itemKey] ?: 0) + 1
    }

    // ---- user actions ----

    /** Sets the engine for a title, or for its whole series when [asGroup] is set. For a series,
     *  the memories remembered for its [members] are dropped in the same write. [title] names the
     *  item in the confirmation message. */
    fun setItemEngine(key: VodEngineKey, value: String, asGroup: Boolean,
                      title: String? = null, members: List<VodEngineKey> = emptyList()) {
        // Keys from another scope are ignored.
        if (key.scope != scope) return
        val clean = EngineChoice.normalize(value)
        // With no group on the key, a series-wide edit falls back to the item itself.
        val groupKey = if (asGroup) key.group ?: key.item else key.item
        val dropAutoKeys = if (asGroup) VodEngineKeys.groupMemberItems(scope, groupKey, members)
            else emptySet()
        noteEngineEdit(groupKey)
        (dropAutoKeys - groupKey).forEach(::noteEngineEdit)
        // Auto removes the entry, so the title falls back to the scope default.
        val nextItems = if (clean == "auto") config.items - groupKey else config.items + (groupKey to clean)
        // VLC keeps the remembered choices. EXO and clear-to-auto drop the memories of the title,
        // its group and the series' known members.
        val nextAuto = when (clean) {
            "vlc" -> config.auto
            else -> config.auto.filterValues { it.group != groupKey } - groupKey - dropAutoKeys
        }
        mirror(config.copy(items = nextItems, auto = nextAuto))
        persist { graph.engineOverrides.setVodItem(scope, groupKey, clean, dropAutoKeys) }
        val noun = title ?: if (asGroup) "This series" else "This title"
        showMessage(
            when (clean) {
                "vlc" -> "$noun will play with VLC"
                "exo" -> "$noun will play with ExoPlayer"
                else -> "Player for ${title ?: if (asGroup) "this series" else "this title"} set to Auto"
            }
        )
    }

    /** Sets the default engine for this scope. */
    fun setScopeDefault(value: String) {
        val clean = EngineChoice.normalize(value)
        // An EXO default drops the remembered VLC choices.
        val nextAuto = if (clean == "exo") emptyMap() else config.auto
        mirror(config.copy(default = if (clean == "auto") "auto" else clean, auto = nextAuto))
        persist { graph.engineOverrides.setVodDefault(scope, clean) }
    }

    /** Remembers that [key] should play with VLC under Auto. Skipped when the engine was edited
     *  since [editsWhenArmed] was taken, when an explicit override applies, or when the default
     *  is EXO. */
    fun rememberAutoVlc(key: VodEngineKey, reason: String, editsWhenArmed: Int) {
        // A different count means the user edited this item or its group since the snapshot, so
        // their choice wins.
        if (editsWhenArmed != engineEdits(key)) return
        if (VodEngineKeys.effectiveOverride(config, key) != null) return
        if (config.default == "exo") return
        val memory = AutoMemory(stamp, reason, System.currentTimeMillis(), key.group)
        mirror(config.copy(auto = config.auto + (key.item to memory)))
        persist {
            // Re-check when the write actually runs: an edit may have landed while it was queued.
            if (editsWhenArmed != engineEdits(key)) return@persist
            graph.engineOverrides.rememberVodAuto(key, memory)
        }
    }

    /** Drops the remembered auto choice of [key]'s item. */
    fun forgetAutoVlc(key: VodEngineKey) {
        // Counts as an edit so that remember writes armed earlier, and still queued, are skipped.
        noteEngineEdit(key.item)
        mirror(config.copy(auto = config.auto - key.item))
        persist {
            graph.engineOverrides.forgetVodAuto(scope, key.item)
        }
    }

    private fun mirror(next: VodEngineConfig) {
        config = next
        mirrorGeneration++
    }

    /** Runs one config write under [engineWrites]. Once no writes are pending, reloads the stored
     *  config and mirrors it, unless a newer local edit was mirrored meanwhile. */
    private fun persist(write: suspend () -> Unit) {
        // Counted before the coroutine starts, so the init collector and awaitPendingWrites see
        // the write at once.
        pendingWrites++
        viewModelScope.launch {
            try {
                try {
                    engineWrites.withLock { write() }
                } catch (e: CancellationException) { throw e }
                catch (_: Exception) {
                    // The local mirror keeps the edit; the reload below replaces it with what the
                    // store holds.
                    showMessage("Couldn't save the player setting")
                }
            } finally {
                pendingWrites--
                if (pendingWrites == 0 && isActive) {
                    // Snapshot taken before the reload. If a local edit is mirrored while the read
                    // runs, the generation moves on and the reloaded config is dropped as stale.
                    val generation = mirrorGeneration
                    // A failed reload leaves the local mirror as it is.
                    runCatching { graph.engineOverrides.vodConfig(scope).first() }
                        .onSuccess { latest ->
                            if (pendingWrites == 0 && mirrorGeneration == generation) {
                                mirror(latest)
                            }
                        }
                }
            }
        }
    }

    /**
     * Starts [key]'s title once the stored config has loaded and pending edits are written, so the
     * player reads the user's current choice. Under Auto, a title whose VLC choice is remembered
     * with the current stamp starts through [onAutoVlc] when [request] allows VLC; otherwise
     * through [launch]. A start that fails reports to [onLaunchFailure]; cancellation propagates.
     */
    suspend fun playWithRecovery(
        key: VodEngineKey,
        launch: suspend () -> Unit,
        onLaunchFailure: (Throwable) -> Unit,
        onAutoVlc: suspend () -> Unit,
        request: VodEngineRequest,
    ) {
        awaitConfig()
        awaitPendingWrites()
        val autoVlc = request.vlcAllowed && key.scope == scope &&
            VodEngineKeys.effectiveOverride(config, key) == null &&
            config.default != "exo" && hasValidMemory(key)
        try {
            if (autoVlc) onAutoVlc() else launch()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            onLaunchFailure(e)
        }
    }

    /** Waits up to [timeoutMs] for pending writes to finish; returns null on timeout. */
    suspend fun awaitPendingWrites(timeoutMs: Long = 2_000): Unit? =
        withTimeoutOrNull(timeoutMs) {
            // Polls every 20 ms and returns at once when nothing is pending.
            while (pendingWrites > 0) delay(20)
        }
}

/** What [VodEngineViewModel.playWithRecovery] needs to know about a title beyond its key. */
data class VodEngineRequest(
    /** Whether VLC may play this title's source at all (device, scheme, Emby trust). */
    val vlcAllowed: Boolean,
)
