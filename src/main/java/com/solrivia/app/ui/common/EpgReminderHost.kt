/*
 * Shows due EPG reminders in a dialog and carries a chosen reminder through to navigation.
 * EpgReminderHost collects reminder state, configured accounts and parental locks from the graph,
 * and ticks a clock once a second while enabled and resumed. It shows the first reminder that is
 * due and whose account key is still configured. Watch, Dismiss and BACK all go through
 * actOnReminder, which shares the busy and error state with the dialog. EpgReminderNavigation
 * watches the pending tune flow and, only while enabled and resumed, hands it to
 * completeEpgNavigation.
 */
package com.solrivia.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.reminders.EpgReminder
import com.solrivia.app.data.reminders.EpgReminderOpenResult
import com.solrivia.app.data.reminders.EpgReminderState
import com.solrivia.app.data.reminders.completeEpgNavigation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the first due EPG reminder as a focused dialog while the host is resumed.
 * BACK dismisses the reminder (recording the dismissal) rather than tuning away.
 */
@Composable
fun EpgReminderHost(
    graph: AppGraph,
    /** False while an alert must not surface. */
    enabled: Boolean,
    /** Reports whether a reminder is on screen. */
    onResult: (Boolean) -> Unit = {},
) {
    val state by graph.epgReminders.states.collectAsState(initial = EpgReminderState())
    val xtreamAccounts by graph.accounts.xtreamAccounts.collectAsState(initial = emptyList())
    val cloudAccounts by graph.accounts.cloudTvAccounts.collectAsState(initial = emptyList())
    val locked by graph.parental.locked.collectAsState(initial = emptySet())
    val lockedCategories by graph.parental.lockedCategories.collectAsState(initial = emptySet())
    val parentalUnlocked by graph.parentalSession.unlocked.collectAsState()
    val owner = LocalLifecycleOwner.current
    // Gates due selection until the ticker has run at least once after resuming; it is never reset
    // to false, so after pausing the last tick's time is still used.
    val referenceTime = remember { mutableStateOf(false) }
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val scope = rememberCoroutineScope()
    // One in-flight action at a time; failures surface as an error message.
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Keyed on owner and enabled, so turning enabled off cancels the ticker. repeatOnLifecycle
    // cancels the loop when the host leaves RESUMED and restarts it on return. Each write to
    // nowMillis recomposes, so a reminder due at time T appears within about one second after T.
    LaunchedEffect(owner, enabled) {
        if (!enabled) return@LaunchedEffect
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            referenceTime.value = true
            while (true) {
                nowMillis.longValue = System.currentTimeMillis()
                delay(1_000L)
            }
        }
    }

    // A reminder is eligible only while its account is still configured,
    // and only the first eligible due alert is shown.
    val accounts = (xtreamAccounts.map { it.key } + cloudAccounts.map { it.key }).toSet()
    // due is null when the host is disabled, before the first resumed tick, when nothing is due,
    // or when the reminder's account key is in neither account list.
    val due = if (enabled && referenceTime.value) {
        state.reminders
            .firstOrNull { it.isDue(nowMillis.longValue) && it.accountKey in accounts }
    } else {
        null
    }
    // SideEffect runs after every successful composition, so the caller hears the visibility again
    // on each recomposition, even when it has not changed.
    SideEffect { onResult(due != null) }
    if (due == null) return

    // Locked channels are masked unless the parental session is unlocked.
    val masked = !parentalUnlocked && ParentalPolicy.channelLocked(
        due.accountKey, due.streamId, due.categoryId, locked, lockedCategories,
    )
    // Keyed on the reminder id, so each new reminder gets a fresh requester.
    val dialogRequester = remember(due.id) { FocusRequester() }
    // A system dismiss such as BACK goes through the same path as the Dismiss button. Taps outside
    // the dialog are ignored.
    Dialog(
        onDismissRequest = { actOnReminder(scope, busy, graph, due, error, false) },
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(text = if (masked) "Locked channel" else "Reminder")
                error.value?.let { Text(text = it) }
                Row {
                    Button(
                        onClick = { actOnReminder(scope, busy, graph, due, error, true) },
                        enabled = !busy.value,
                        modifier = Modifier.focusRequester(dialogRequester),
                    ) {
                        Text("Watch")
                    }
                    TextButton(
                        onClick = { actOnReminder(scope, busy, graph, due, error, false) },
                        enabled = !busy.value,
                    ) {
                        Text("Dismiss")
                    }
                }
            }
        }
        // Runs again only when a different reminder is shown. It clears any error left from the
        // previous one and moves focus to Watch. runCatching absorbs the exception requestFocus
        // throws if the button is not attached yet.
        LaunchedEffect(due.id) {
            error.value = null
            runCatching { dialogRequester.requestFocus() }
        }
    }
}

/**
 * The busy flag lets only one action run at a time. The coroutine runs in the host's composition
 * scope, so leaving composition cancels it. The finally block still clears busy.
 */
private fun actOnReminder(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    graph: AppGraph,
    due: EpgReminder,
    error: MutableState<String?>,
    watch: Boolean,
) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            if (watch) {
                // Passes both the id and the generation of the reminder that was on screen when
                // the button was pressed.
                val outcome = graph.epgReminders.watch(due.id, due.generation)
                // Any outcome other than TUNED throws IllegalStateException. That exception is
                // caught below and shows the retry message.
                check(outcome == EpgReminderOpenResult.TUNED)
            } else {
                graph.epgReminders.dismiss(due.id, due.generation)
            }
            error.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving composition is not reported as a failed
            // update.
            throw e
        } catch (e: Exception) {
            error.value = "Couldn't update this reminder. Please try again."
        } finally {
            busy.value = false
        }
    }
}

/**
 * Completes the pending reminder tune by navigating, while enabled and resumed.
 */
@Composable
fun EpgReminderNavigation(
    graph: AppGraph,
    nav: NavHostController,
    /** Navigation runs only while true. */
    enabled: Boolean,
) {
    // Captured during composition for the failure callback, which runs later inside the effect.
    val context = LocalContext.current
    val tune by graph.epgReminders.tune.collectAsState(initial = null)
    // Keyed on the lifecycle state so the effect re-runs on each return to RESUMED.
    val lifecycleOwner = LocalLifecycleOwner.current
    val resumed by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Re-runs when the pending tune changes, when enabled toggles, or when the lifecycle state
    // changes. A null tune does nothing.
    LaunchedEffect(tune, enabled, resumed) {
        if (!enabled) return@LaunchedEffect
        if (resumed.isAtLeast(Lifecycle.State.RESUMED)) {
            val launch = tune ?: return@LaunchedEffect
            // Passes three steps to completeEpgNavigation: navigate with the pending launch, mark
            // it consumed, and show a failure for it. completeEpgNavigation decides their order
            // and conditions.
            completeEpgNavigation(
                navigate = { graph.navigateOpenEpgReminder(launch, nav) },
                complete = { graph.epgReminders.consumed(launch) },
                failure = { graph.showEpgReminderTuneFailure(context, launch) },
            )
        }
    }
}
