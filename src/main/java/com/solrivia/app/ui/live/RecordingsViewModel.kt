/*
 * Backs a Compose screen that lists cloud TV recordings, plays one, and deletes one. The UI reads
 * the state fields, and only this view model writes them. load() resolves a recordings provider
 * for the account, caches it in recordings, then fills the recorded list, the scheduled list and
 * the storage figures. play and delete both use that cached provider and return silently until a
 * load has set it. Failures become user-facing text: load writes to error, while play and delete
 * write to actionError, which clearActionError resets.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.catalog.PlaybackKind
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.cloudtv.CloudTvRecordings
import com.solrivia.app.data.cloudtv.CtRecording
import kotlinx.coroutines.launch

/** CloudTV recordings: list + play + delete. */
class RecordingsViewModel(private val graph: AppGraph, private val accountKey: String) : ViewModel() {

    /**
     * Starts true because init calls load() straight away.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var actionError by mutableStateOf<String?>(null); private set
    /** Mirrors the provider's ability to schedule; deleting requires it. */
    var canManage by mutableStateOf(false); private set
    var items by mutableStateOf<List<CtRecording>>(emptyList()); private set
    var scheduled by mutableStateOf<List<CtRecording>>(emptyList()); private set
    /**
     * delete subtracts (utEnd - utStart) / 3600.0 from this, so it is kept in the same unit as
     * that figure.
     */
    var storageUsed by mutableStateOf(0.0); private set
    var storageTotal by mutableStateOf(0.0); private set
    /**
     * Guards delete against overlapping calls; it is set before the coroutine starts and cleared
     * when it ends.
     */
    var busy by mutableStateOf(false); private set

    /**
     * Null until load() resolves a provider; a later failed resolve keeps the old value.
     */
    private var recordings: CloudTvRecordings? = null

    init { load() }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            // Re-resolve if there is no provider yet or the current one can't schedule;
            // on failure keep whatever provider we already had.
            val current = recordings
            val provider = if (current != null && current.canSchedule) current else {
                val resolved = when (val r = com.solrivia.app.core.outcomeOf { graph.cloudTvRecordingsFor(accountKey) }) {
                    is com.solrivia.app.core.Outcome.Ok -> r.value
                    else -> null
                }
                if (resolved != null) { recordings = resolved; resolved } else current
            }
            if (provider == null) {
                error = "This account has no recordings sign-in (add a username and password in Settings)."
                loading = false; return@launch
            }
            // Refreshed on every load so delete's check follows the provider actually in use.
            canManage = provider.canSchedule
            when (val l = com.solrivia.app.core.outcomeOf { provider.list() }) {
                is com.solrivia.app.core.Outcome.Ok -> {
                    items = l.value.recorded
                    scheduled = l.value.scheduled
                    storageUsed = l.value.storage.used
                    storageTotal = l.value.storage.total
                }
                is com.solrivia.app.core.Outcome.Err -> error = "Couldn't load recordings. ${l.message}"
            }
            // Reached after both Ok and Err; the no-provider path resets loading itself before
            // returning.
            loading = false
        }
    }

    fun play(rec: CtRecording, nav: NavController) {
        val provider = recordings ?: return
        viewModelScope.launch {
            val url = when (val r = com.solrivia.app.core.outcomeOf { provider.playbackUrl(rec) }) {
                is com.solrivia.app.core.Outcome.Ok -> r.value
                is com.solrivia.app.core.Outcome.Err -> null
            }
            if (url == null) { actionError = "That recording isn't ready to play yet."; return@launch }
            // The request is stored on the gateway before navigating so the player screen finds it
            // waiting. The title falls back to channelName when programName is blank, and a blank
            // channel icon becomes no image.
            graph.playbackGateway.pending = (
                PlaybackRequest(
                    items = listOf(
                        PlaybackItem(
                            url = url,
                            title = rec.programName.ifBlank { rec.channelName },
                            kind = PlaybackKind.VOD,
                            imageUrl = rec.channelIcon.ifBlank { null },
                        ),
                    ),
                    startIndex = 0,
                )
            )
            nav.navigate("player")
        }
    }

    fun delete(rec: CtRecording) {
        val provider = recordings ?: return
        // Checked before canManage, so a tap during a running delete gets no message.
        if (busy) return
        if (!canManage) {
            actionError = "Re-add this CloudTV account in Settings to manage recordings."
            return
        }
        // Set synchronously, before launch, so a second tap arriving before the coroutine runs is
        // already rejected.
        busy = true
        viewModelScope.launch {
            // A thrown or failed call counts the same as the provider answering false.
            val ok = when (val r = com.solrivia.app.core.outcomeOf { provider.delete(rec.pvrId) }) {
                is com.solrivia.app.core.Outcome.Ok -> r.value
                is com.solrivia.app.core.Outcome.Err -> false
            }
            if (ok) {
                // Must be read before items is filtered below, or the match would always be gone.
                val countedInStorage = items.any { it.pvrId == rec.pvrId }
                items = items.filterNot { it.pvrId == rec.pvrId }
                scheduled = scheduled.filterNot { it.pvrId == rec.pvrId }
                // Only free the space we were actually charged for (a finished recording);
                // deleting a scheduled recording frees nothing the gauge counted.
                if (countedInStorage) {
                    // E.g. utStart 1000, utEnd 8200 gives 7200 / 3600.0 = 2.0; with storageUsed
                    // 1.5 the result -0.5 is clamped to 0.0.
                    storageUsed =
                        (storageUsed - (rec.utEnd - rec.utStart) / 3600.0).coerceAtLeast(0.0)
                }
            } else actionError = "Couldn't delete that recording."
            // Cleared on both the success and failure branches so delete becomes usable again.
            busy = false
        }
    }

    fun clearActionError() { actionError = null }
}
