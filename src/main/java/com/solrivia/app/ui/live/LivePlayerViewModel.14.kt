package com.solrivia.app.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LivePlayerViewModel : ViewModel() {

    private var epgJob: Job? = null

    private var source: LiveSource? = null

    /** Fetches the playing channel's schedule and updates the now and next programmes. */
    fun loadEpgForCurrent() {
        val src = source ?: return
        val ch = playingChannel ?: return
        // During catch-up playback the live schedule is not loaded.
        if (catchupProgram != null) { epgLoading = false; return }
        nowProgram = null; nextProgram = null
        epgJob?.cancel()
        epgLoading = true
        epgJob = viewModelScope.launch {
            val r = outcomeOf { src.loadEpg(ch) }
            when (r) {
                is Outcome.Ok -> {
                    // Guard against a fast channel switch landing a stale schedule.
                    if (playingChannel?.streamId == ch.streamId) {
                        val now = System.currentTimeMillis()
                        // Stop time is exclusive, so a programme ending exactly now is not
                        // current.
                        nowProgram = r.value.firstOrNull { now in it.startMs until it.stopMs }
                        nextProgram = r.value.firstOrNull { it.startMs > now }
                    }
                }
                is Outcome.Err -> Unit
            }
            // Only the load for the still-playing channel clears the flag, because a newer load
            // owns it otherwise. On error the programmes stay null.
            if (playingChannel?.streamId == ch.streamId) epgLoading = false
        }
    }

    private companion object {
        /**
         * At most one task runs at a time, so favourite writes never overlap.
         */
        @OptIn(ExperimentalCoroutinesApi::class)
        val favoriteWrites: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    }
}
