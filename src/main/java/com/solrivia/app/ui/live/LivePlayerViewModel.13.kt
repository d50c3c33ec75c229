package com.solrivia.app.ui.live

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.cloudtv.DeviceLimitException
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class LivePlayerViewModel : ViewModel() {

    private var categoryJob: Job? = null

    var playbackDeviceLimit: DeviceLimitException? = null
        private set

    var playbackResolutionError: String? = null
        private set

    private var source: LiveSource? = null

    private val guideEpg = mutableStateMapOf<Int, List<EpgProgram>>()

    /** Failed EPG fetch counts per stream id; channels fetched successfully
     *  live in [guideEpg]. */
    private val guideEpgFails = mutableMapOf<Int, Int>()

    fun search(rawQuery: String): Boolean {
        val q = rawQuery.trim()
        // A blank query returns false and leaves the current list and state untouched.
        if (q.isEmpty()) return false
        val src = source ?: return false
        // This sentinel marks search mode; the stale-result check tests for it.
        selectedCategoryId = "__search__"
        searchQuery = q
        activeChannels = emptyList()
        error = null
        categoryLoading = true
        // Cancelling the previous search keeps an older, slower request from finishing after this
        // one.
        categoryJob?.cancel()
        categoryJob = viewModelScope.launch {
            // The query is captured so the result checks compare it with whatever [searchQuery]
            // holds when they land.
            val local = q
            // Results are only applied while this search is still the one shown.
            val stillCurrent =
                { selectedCategoryId == "__search__" && searchQuery == local }
            val filter: ((XtLiveStream) -> Boolean)? =
                if (hiddenRefs.isEmpty() && hiddenCategoryRefs.isEmpty())
                    null
                else
                    { c: XtLiveStream -> !isHidden(c) }
            when (val r = outcomeOf {
                src.searchChannels(
                    local,
                    filter,
                )
            }) {
                is Outcome.Ok -> if (stillCurrent()) {
                    activeChannels = r.value
                    // An empty result is shown through [error], but loading still ends.
                    error = if (r.value.isEmpty()) "No channels match “$local”" else null
                    categoryLoading = false
                }
                is Outcome.Err -> if (stillCurrent()) {
                    error = r.message
                    categoryLoading = false
                }
            }
        }
        return true
    }

    /** True once an EPG fetch for [streamId] has succeeded or failed at least once. */
    fun guideEpgTried(streamId: Int): Boolean =
        streamId in guideEpg || (guideEpgFails[streamId] ?: 0) > 0

    /** Removes a registered device from the playing source's account. Returns the
     *  error message, or null on success. */
    suspend fun removeRegisteredDevice(uuid: String): String? =
        when (val r = outcomeOf {
            // Thrown inside outcomeOf, so it comes back as the returned message.
            val src = source ?: error("Nothing is playing.")
            src.removeRegisteredDevice(uuid)
        }) {
            is Outcome.Ok -> null
            is Outcome.Err -> r.message
        }

    fun playbackHttp(base: OkHttpClient): OkHttpClient =
        source?.playbackHttp(base) ?: base

    /** The User-Agent to play [url] with: the source's, or a default. */
    fun playbackUserAgent(url: String): String =
        source?.playbackUserAgent(url) ?: "Lavf53.32.100"

    /** The picked source, for the speed test. */
    val speedTestSource: LiveSource? get() = source

    /** URL to measure a channel with: the catch-up URL when a catch-up program is
     *  selected, else the relay URL when [relay] is set and one exists, else the
     *  stream URL. Null when there's no source. */
    suspend fun speedTestUrl(channel: XtLiveStream, relay: Boolean = false): String? {
        val src = source ?: return null
        // A selected catch-up program always decides the result here, even when its URL is null;
        // relay and stream URLs are tried only when no program is selected.
        return catchupProgram?.let { return src.catchupUrl(channel, it) }
            ?: (if (relay) src.relayStreamUrl(channel) else null)
            ?: src.streamUrl(channel)
    }

    /** Resolves the URL to play [channel] with. On failure records the error
     *  message and any device limit, and returns null. */
    suspend fun resolvePlayUrl(channel: XtLiveStream): String? {
        // Both are cleared first so a failure from an earlier attempt never outlives a later
        // success.
        playbackResolutionError = null
        playbackDeviceLimit = null
        // A selected catch-up program plays its archive URL; null falls back to live.
        val program = catchupProgram
        // With no source this is Ok(null), so it returns null without recording any error.
        return when (val resolved = outcomeOf { program?.let { source?.catchupUrl(channel, it) } ?: source?.streamUrl(channel) }) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> {
                playbackResolutionError = resolved.message
                playbackDeviceLimit = resolved.cause as? DeviceLimitException
                null
            }
        }
    }

    /** Whether the picked source supports the relay. */
    val supportsRelay: Boolean get() = source?.supportsRelay == true

    /** Whether the picked source serves HLS live streams. */
    val liveIsHls: Boolean get() = source?.liveIsHls == true

    /** The relay URL for [channel], or null when there is none or resolving fails. */
    suspend fun resolveRelayUrl(channel: XtLiveStream): String? {
        val r = outcomeOf { source?.relayStreamUrl(channel) }
        // A failure and a null URL are both treated as a miss; the error message is dropped.
        val url = (r as? Outcome.Ok)?.value
        DiagLog.d("LiveEngine", "relay resolve ${if (url != null) "HIT" else "MISS"}")
        return url
    }

}
