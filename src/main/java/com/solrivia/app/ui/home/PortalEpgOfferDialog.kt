/*
 * Asks the viewer whether to use the portal's guide data for live sources on the home screen, and
 * records the answer. PortalEpgOfferHost builds the eligible lines from the home content, the
 * portal binding and the extra EPG store. Once nothing holds the screen, it freezes those lines
 * into `asking` and shows PortalEpgOfferDialog. The host owns the picker mode and the unticked
 * keys and resets them for each popped question, so the dialog holds no state of its own.
 * Answering and dismissing both go through answerOffer, which updates the in-memory state at once
 * and then saves on the app scope.
 */
package com.solrivia.app.ui.home

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.HomeContent
import com.solrivia.app.data.epg.PortalEpgOffer
import com.solrivia.app.data.portal.PortalBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Offers the portal's guide data for the live sources of [content]. The question pops after a
 * short pause once the screen is resumed and no other prompt or [hidden] blocker is up. An
 * answer is kept in memory for this process at once and saved durably for the accounts the
 * portal still owns.
 */
@Composable
fun PortalEpgOfferHost(
    graph: AppGraph,
    content: HomeContent?,
    /** A blocker owns the screen; the question neither pops nor shows until it lifts. */
    hidden: Boolean = false,
) {
    val extraStore = graph.extraEpgStore
    // Starts as null, so until the store first emits, `lines` is empty and nothing pops.
    val dataState = extraStore.data().collectAsState(initial = null)
    val portalState = graph.portal.current.collectAsState(initial = null)

    // Keys answered in this process, kept in memory so their lines vanish at once.
    val answered = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Drop in-memory answers that the durable offered record now covers, or whose account the
    // portal no longer owns.
    LaunchedEffect(dataState.value?.portalOffered, portalState.value?.ownedAccountKeys) {
        // Until the store emits, `answered` is left as it is.
        val offered = dataState.value?.portalOffered ?: return@LaunchedEffect
        val owned = portalState.value?.ownedAccountKeys?.toSet() ?: emptySet()
        // A key survives only if it is not yet in the durable record and the portal still owns it.
        // For example, answered {a,b} with offered {a} and owned {b} gives {b}.
        val reconciled = answered.value.filterTo(mutableSetOf()) { it !in offered && it in owned }
        // filterTo only removes keys, so an equal size means the set is unchanged, and the write
        // is skipped.
        if (reconciled.size != answered.value.size) answered.value = reconciled
    }

    // One line per live source the offer applies to, as (account key, source name), minus
    // those answered in this process.
    val lines: List<Pair<String, String>> = run {
        val data = dataState.value ?: return@run emptyList()
        // Xtream sections come first, then cloud TV sections, each only if it has live content. A
        // null content gives no sources.
        val sources = content?.let { home ->
            home.xtreamSections.filter { it.hasLive }.map { it.accountKey to it.displayName } +
                home.cloudTvSections.filter { it.hasLive }.map { it.accountKey to it.displayName }
        } ?: emptyList()
        val owned = portalState.value?.ownedAccountKeys ?: emptyList()
        // Filtering out keys answered in this process makes a line vanish before the store
        // reflects the saved answer.
        PortalEpgOffer.lines(sources, owned, data, graph.portalEpgAvailable)
            .filter { (key, _) -> key !in answered.value }
    }

    // Lines frozen at the moment the question pops.
    val asking = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    // Only the keys feed the pop effect, so a change of display name alone does not restart the
    // pause.
    val eligibleLines = lines.map { it.first }.toSet()

    // Held while the screen isn't resumed, another prompt is open, or the caller hides it.
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val appPromptOpen = graph.appPromptOpen.collectAsState()
    val exitPromptOpen = graph.exitPromptOpen.collectAsState()
    // For example, a paused or stopped screen is below RESUMED and holds the question.
    val held = !lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED) ||
        appPromptOpen.value || exitPromptOpen.value || hidden

    // Pop the question after a short pause while nothing holds it.
    LaunchedEffect(eligibleLines, asking.value != null, held) {
        // Once a question has popped, later changes to `lines` do not replace it until it is
        // answered.
        if (eligibleLines.isEmpty() || asking.value != null) return@LaunchedEffect
        if (held) return@LaunchedEffect
        // If `held` or the eligible keys change during the pause, the effect restarts, so the full
        // 1500 ms runs again once the question is free.
        delay(1500L)
        // Stores the lines captured by the composition that started this pause.
        asking.value = lines
    }

    // Picker state starts fresh for each popped question and survives while it is held.
    val pickerMode = remember(asking.value) { mutableStateOf(false) }
    val unticked = remember(asking.value) { mutableStateOf<Set<String>>(emptySet()) }

    val shown = asking.value ?: return
    // Returning here only hides the dialog, and `asking` stays set. Once released, the same lines
    // and picker state reappear without another pause.
    if (held) return

    PortalEpgOfferDialog(
        lines = shown,
        picking = pickerMode.value,
        onPickingChange = { pickerMode.value = it },
        unticked = unticked.value,
        onUntickedChange = { unticked.value = it },
        onAnswer = { checkedKeys ->
            answerOffer(shown, graph, portalState, answered, asking, checkedKeys)
        },
        // Dismissing answers with nothing ticked.
        onDismiss = {
            answerOffer(shown, graph, portalState, answered, asking, emptySet())
        },
    )
}

/**
 * Question dialog listing [lines] by source name. [picking] switches to a checklist where the
 * viewer can untick lines; [onAnswer] receives the ticked keys.
 */
@Composable
fun PortalEpgOfferDialog(
    lines: List<Pair<String, String>>,
    picking: Boolean,
    onPickingChange: (Boolean) -> Unit,
    /** Keys the viewer has unticked in the picker. */
    unticked: Set<String>,
    onUntickedChange: (Set<String>) -> Unit,
    onAnswer: (checkedKeys: Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val allKeys = lines.map { it.first }.toSet()
    // For example, lines a, b and c with {b} unticked give {a,c}. Unticked keys that are not in
    // `lines` have no effect.
    val tickedKeys = allKeys - unticked
    val primaryFocus = remember { FocusRequester() }
    // Back and outside taps are turned off for the window, so the BackHandler below is the only
    // path back through this dialog.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        BackHandler {
            // Back leaves the picker first; from the question it dismisses.
            if (picking) onPickingChange(false) else onDismiss()
        }
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            PortalEpgOfferDialogContent(
                picking = picking,
                lines = lines,
                onPickingChange = onPickingChange,
                firstFocus = primaryFocus,
                ticked = tickedKeys,
                unticked = unticked,
                onUntickedChange = onUntickedChange,
                onAnswer = onAnswer,
            )
        }
        // Move focus into the view that is now shown.
        LaunchedEffect(picking) {
            // Reruns each time `picking` flips, so focus is requested again after every view
            // switch.
            requestFirstFocus(primaryFocus)
        }
    }
}

/**
 * Marks the keys of [shown] that the portal owns as answered in memory and closes the
 * question, then saves the answer for the keys the portal still owns. Keys that end up not
 * saved stay answered in memory for this process.
 */
private fun answerOffer(
    shown: List<Pair<String, String>>,
    graph: AppGraph,
    portalState: State<PortalBinding?>,
    answered: MutableState<Set<String>>,
    asking: MutableState<List<Pair<String, String>>?>,
    checkedKeys: Set<String>,
) {
    val shownKeys = shown.map { it.first }.toSet()
    val ownedKeys = portalState.value?.ownedAccountKeys?.toSet() ?: emptySet()
    // Shown keys the portal no longer owns are not marked, so they can pop again later if still
    // eligible.
    val answerKeys = shownKeys.intersect(ownedKeys)
    answered.value = answered.value + answerKeys
    // Clearing `asking` together with growing `answered` keeps the answered lines out of
    // eligibleLines, so the pop effect does not ask again straight away.
    asking.value = null
    // The app scope lets the save run on after this composable leaves.
    graph.appScope.launch {
        var persistedKeys = emptySet<String>()
        try {
            try {
                // Save only for the accounts the portal owns now.
                val currentKeys = graph.portal.current.first()?.ownedAccountKeys?.toSet() ?: emptySet()
                // The binding may have changed since the dialog showed. For example, answerKeys
                // {a,b} with current {b,c} saves only b, and checked {a,b} is stored as checked
                // {b}.
                val saveKeys = answerKeys.intersect(currentKeys)
                // The finally block still runs here. With persistedKeys empty, every answered key
                // stays in memory.
                if (saveKeys.isEmpty()) return@launch
                graph.extraEpgStore.answerPortalOffer(saveKeys, checkedKeys.intersect(saveKeys))
                // Set only after the write returns, so a write that throws leaves nothing counted
                // as saved.
                persistedKeys = saveKeys
                try {
                    // Recheck against the portal binding as it is after the write.
                    val retainedKeys = graph.portal.current.first()?.ownedAccountKeys?.toSet() ?: emptySet()
                    val synced = graph.extraEpgStore.retainPortalSync(retainedKeys)
                    persistedKeys = persistedKeys.intersect(retainedKeys)
                    // The guide is refreshed when the sync reports a change or when a ticked key
                    // remains saved.
                    if (synced || checkedKeys.intersect(persistedKeys).isNotEmpty()) graph.bumpExtraEpg()
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that it is neither logged nor treated as a
                    // failed save.
                    throw cancelled
                } catch (e: Exception) {
                    Log.w("PortalEpgOffer", "answer saved, reconcile failed", e)
                    // The answer was written, so persistedKeys keeps saveKeys, and any ticked key
                    // still triggers a refresh.
                    if (checkedKeys.isNotEmpty()) graph.bumpExtraEpg()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                Log.w("PortalEpgOffer", "answer not saved", e)
            }
        } finally {
            // Keys not saved durably stay answered in memory for this process.
            val unpersisted = answerKeys - persistedKeys
            if (unpersisted.isNotEmpty()) {
                // NonCancellable lets this update run even when the scope is cancelled. Main is
                // used because `answered` is Compose state read by the UI.
                withContext(NonCancellable + Dispatchers.Main) {
                    answered.value = answered.value + unpersisted
                }
            }
        }
    }
}
