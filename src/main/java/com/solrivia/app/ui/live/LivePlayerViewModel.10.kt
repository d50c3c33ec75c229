package com.solrivia.app.ui.live

import android.os.Build
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.data.engine.AutoMemory
import com.solrivia.app.data.epg.ExtraEpgConfig
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.recordings.RecordingManager
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XmltvParser
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.playback.engine.EngineChoice
import com.solrivia.app.playback.engine.EngineStamp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class LivePlayerViewModel(
    private val graph: AppGraph,
    private val accountKey: String,
) : ViewModel() {

    private var source: LiveSource? = null

    private val guideEpg: SnapshotStateMap<Int, List<EpgProgram>> = mutableStateMapOf()

    // Engine choice per channel: a manual per-stream override
    // (config.channels), the account engine, and the automatic VLC
    // memory (config.auto).
    val engineStamp: String get() = EngineStamp.live(Build.FINGERPRINT, "1.7.1") // this device build and app version

    /**
     * Precedence: the manual per-stream choice, then the account engine, then the remembered VLC;
     * the memory shows only when neither of the others is set.
     */
    fun channelEngineLabel(channel: XtLiveStream): String {
        val forced = channelEngine(channel.streamId) // manual per-stream
        if (forced == "vlc") return "Player: VLC"
        if (forced == "exo") return "Player: ExoPlayer"
        val line = accountEngine // account engine
        if (line == "vlc") return "Player: Auto (line: VLC)"
        if (line == "exo") return "Player: Auto (line: ExoPlayer)"
        if (hasValidMemory(channel.streamId)) return "Player: Auto (VLC remembered)" // automatic memory
        return "Player: Auto"
    }

    /**
     * Generation of the overrides of THIS stream: increments on each manual
     * edit. Anchors the auto-memory guard: if the generation has changed
     * between arming the memory write and executing it, the user acted in
     * the meantime and the write aborts (a human choice always has priority
     * over an automatic one).
     */
    private val engineEditsByStream = mutableMapOf<Int, Int>()
    /**
     * A stream never edited reads 0. Counts live only in this ViewModel and restart from 0 with
     * it.
     */
    fun engineEdits(streamId: Int): Int = engineEditsByStream[streamId] ?: 0
    private fun noteEngineEdit(streamId: Int) {
        engineEditsByStream[streamId] = engineEdits(streamId) + 1
    }

    /** Manual per-stream override (value: exo | vlc | auto). Persistent
     *  on this install; reloads the channel if it is the one playing. */
    fun setChannelEngine(channel: XtLiveStream, value: String) {
        val id = channel.streamId
        val v = EngineChoice.normalize(value)
        val key = id.toString()
        // Bumped before mirroring and persisting, so any rememberAutoVlc armed earlier sees a
        // different generation and records nothing.
        noteEngineEdit(id) // A human acted: the automatic memory aborts.
        // "auto" drops the per-stream key so the account engine and memory decide again; only a
        // "vlc" choice keeps the stream's automatic memory.
        mirror(
            engineConfig.copy(
                channels = if (v == "auto") engineConfig.channels - key else engineConfig.channels + (key to v),
                // Any choice other than VLC discards the stream's
                // automatic VLC memory.
                auto = if (v == "vlc") engineConfig.auto else engineConfig.auto - key,
            ),
        )
        persist { graph.engineOverrides.setChannel(accountKey, id, v) }
        showMessage(
            when (v) {
                "vlc" -> "${channel.name} will play with VLC"
                "exo" -> "${channel.name} will play with ExoPlayer"
                else -> "Player for ${channel.name} set to Auto"
            },
        )
        // Only the stream on screen is reloaded; the new choice applies to others the next time
        // they start.
        if (playingChannel?.streamId == id) reloadPlaying()
    }

    /**
     * Forces the channel currently playing to be reloaded by bumping the
     * play token.
     */
    fun reloadPlaying() {
        // With nothing playing the token stays unchanged.
        if (playingChannel == null) return
        playToken += 1
    }

    // Automatic memory ------------------------------------------------

    /**
     * Records that the stream needs VLC under the current engine stamp.
     * Skipped when the stream's engine was edited since [editsWhenArmed]
     * was taken, when the stream has a manual override, or when the
     * account engine is ExoPlayer.
     */
    fun rememberAutoVlc(streamId: Int, reason: String, editsWhenArmed: Int) {
        // editsWhenArmed must be read with engineEdits before playback tries VLC; any manual edit
        // since then changes the count and skips the memory.
        if (editsWhenArmed != engineEdits(streamId)) return // A human chose: no memory to record.
        // A manual per-stream override keeps precedence.
        if (channelEngine(streamId) != null) return
        // An explicit ExoPlayer account engine keeps precedence too.
        if (accountEngine == "exo") return
        // The memory carries the current engine stamp, the reason and the time of recording.
        val memory = AutoMemory(engineStamp, reason, System.currentTimeMillis())
        mirror(engineConfig.copy(auto = engineConfig.auto + (streamId.toString() to memory)))
        persist {
            // Checked again when the persisted write runs: an edit landing after the first check
            // keeps the stored memory out, even though the mirror above already shows it.
            if (editsWhenArmed == engineEdits(streamId)) { // (CAS: generation still intact)
                graph.engineOverrides.rememberAutoVlc(accountKey, streamId, memory)
            }
        }
    }

    /**
     * Clears the automatic VLC memory for the stream; counts as a manual
     * edit.
     */
    fun forgetAutoVlc(streamId: Int) {
        // Counts as an edit so that a rememberAutoVlc already armed for this stream aborts instead
        // of writing the memory back.
        noteEngineEdit(streamId) // Manual intent.
        mirror(engineConfig.copy(auto = engineConfig.auto - streamId.toString()))
        persist { graph.engineOverrides.forgetAuto(accountKey, streamId) }
    }

    // EPG mapping (tags: channel.streamId -> tvg-id pinned by the user) -----

    fun showMessage(text: String) {
        actionMessage = text
    }

    /** Extra EPG sources and tvg-id tags of the account. */
    private val extraEpgConfigState = mutableStateOf(ExtraEpgConfig())
    internal fun setExtraEpgConfig(value: ExtraEpgConfig) {
        extraEpgConfigState.value = value
    }
    val extraEpgConfig: ExtraEpgConfig get() = extraEpgConfigState.value
    /** Whether any extra EPG source is configured. */
    val hasExtraEpg: Boolean get() = extraEpgConfig.sources.isNotEmpty()

    /** The tvg-id pinned for the stream, or empty. */
    fun currentEpgTag(streamId: Int): String =
        extraEpgConfig.tags[streamId.toString()].orEmpty()

    /** Channels published by the extra EPG sources. */
    private val epgChannelsState = mutableStateOf<List<XmltvParser.XmltvChannel>>(emptyList())
    private fun setEpgChannels(value: List<XmltvParser.XmltvChannel>) {
        epgChannelsState.value = value
    }
    val epgChannels: List<XmltvParser.XmltvChannel> get() = epgChannelsState.value

    /** Whether a load of epgChannels is running. */
    private val epgChannelsLoadingState = mutableStateOf(false)
    private fun setEpgChannelsLoading(value: Boolean) {
        epgChannelsLoadingState.value = value
    }
    val epgChannelsLoading: Boolean get() = epgChannelsLoadingState.value

    /** Whether the extra EPG data is ready. */
    private val extraEpgReadyState = mutableStateOf(false)
    internal fun setExtraEpgReady(value: Boolean) {
        extraEpgReadyState.value = value
    }
    val extraEpgReady: Boolean get() = extraEpgReadyState.value

    /**
     * Loads the channel list of the extra EPG sources (empty on failure).
     * At most one load runs at a time.
     */
    fun loadEpgChannels() {
        // The flag is set before launching, so a second call made before the first load ends
        // returns here.
        if (epgChannelsLoading) return
        setEpgChannelsLoading(true)
        viewModelScope.launch {
            try {
                setEpgChannels(graph.extraEpgClient.channels(extraEpgConfig.sources))
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not taken for a failed load; the finally block
                // still clears the flag.
                throw cancelled
            } catch (_: Exception) {
                // Any other failure leaves an empty list rather than the previous sources'
                // channels.
                setEpgChannels(emptyList())
            } finally {
                setEpgChannelsLoading(false)
            }
        }
    }

    /** Sets (blank = removes) the channel's tvg-id and updates the grid. */
    fun setEpgTag(channel: XtLiveStream, tvgId: String) {
        viewModelScope.launch {
            graph.extraEpgStore.setTag(accountKey, channel.streamId, tvgId)
            // Reached only after setTag returns; if it throws, nothing is marked, bumped or
            // refetched.
            pendingEpgEdits.add(channel.streamId)
            graph.bumpExtraEpg()
            // Refetch the stream's guide so the new tag is used; failures are ignored.
            source?.let { runCatching { it.guideEpg(channel.streamId, 1) } }
            showMessage(if (tvgId.isBlank()) "EPG match cleared" else "EPG updated for ${channel.name}")
        }
    }

    /** Stream ids whose tvg-id was changed during this session. */
    private val pendingEpgEdits = mutableSetOf<Int>()

    // DVR ---------------------------------------------------------------

    /** Whether DVR is on for the account. */
    private val dvrEnabledState = mutableStateOf(false)
    internal fun setDvrEnabled(value: Boolean) {
        dvrEnabledState.value = value
    }
    val dvrEnabled: Boolean get() = dvrEnabledState.value

    /** Minutes of post-roll added to recordings. */
    private val postPadMinState = mutableStateOf(0)
    internal fun setPostPadMin(value: Int) {
        postPadMinState.value = value
    }
    val postPadMin: Int get() = postPadMinState.value

    /** Stream ids currently being recorded. */
    private val recordingIdsState = mutableStateOf<Set<Int>>(emptySet())
    internal fun setRecordingIds(value: Set<Int>) {
        recordingIdsState.value = value
    }
    val recordingIds: Set<Int> get() = recordingIdsState.value

    /** The current recording of [streamId], or null. */
    fun activeRecordingFor(streamId: Int): RecordingManager.Active? =
        graph.recorder.activeFor(accountKey, streamId)

}
