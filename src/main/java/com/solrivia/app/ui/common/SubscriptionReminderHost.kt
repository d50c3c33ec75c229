/*
 * Shows expiring-subscription reminders one at a time in a modal dialog. While enabled and the
 * lifecycle is at least STARTED, each emitted account list is turned into a fresh reminder queue,
 * and the head of the queue is shown. Dismissing acknowledges the reminder, drops that account
 * from the queue and records the dismissal in the app scope. The caller learns after every
 * composition whether a dialog is up.
 */
package com.solrivia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.solrivia.app.AppGraph
import com.solrivia.app.data.reminders.SubscriptionReminder
import com.solrivia.app.data.reminders.reminderDay

import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun SubscriptionReminderHost(
    graph: AppGraph,
    enabled: Boolean,
    onVisibleChange: (Boolean) -> Unit = {},
) {
    val queue = remember { mutableStateOf<List<SubscriptionReminder>>(emptyList()) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Clearing the queue first means toggling enabled or swapping the graph never leaves an old
    // reminder showing. repeatOnLifecycle stops collecting below STARTED and restarts on return,
    // so the reminders are rebuilt each time.
    LaunchedEffect(graph, lifecycleOwner, enabled) {
        queue.value = emptyList()
        if (!enabled) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            graph.accounts.xtreamAccounts.collect { accounts ->
                val fresh = graph.subscriptionReminders.filteredActiveReminders(
                    accounts = accounts,
                    fetchInfo = { account ->
                        // Give up on a server that does not answer instead of stalling the check.
                        withTimeoutOrNull(15_000L) { graph.xtream.accountInfo(account) }
                            ?: error("Account check timed out")
                    },
                    wasShown = graph.subscriptionReminders::wasShown,
                )
                // Each emission replaces the whole queue rather than merging into it.
                queue.value = fresh
            }
        }
    }

    // Checking enabled here hides the dialog at once, before the restarted effect has cleared the
    // queue.
    val reminder = queue.value.firstOrNull()?.takeIf { enabled }
    // This runs before the early return, so the caller also hears false when nothing is shown.
    SideEffect { onVisibleChange(reminder != null) }
    if (reminder == null) return

    // Keyed by account, so the next reminder in the queue gets its own requester.
    val focusRequester = remember(reminder.accountKey) { FocusRequester() }
    val dismiss = remember(graph, reminder) {
        {
            // The day is taken when the user dismisses, and the same value goes to both
            // acknowledge and recordShown.
            val day = reminderDay(System.currentTimeMillis())
            graph.subscriptionReminders.acknowledge(reminder.accountKey, day)
            // filterNot removes every queued entry for this account, so duplicates leave together
            // and the next account moves to the head.
            queue.value = queue.value.filterNot { it.accountKey == reminder.accountKey }
            // The write runs in the app scope so it is not cancelled when this dialog leaves
            // composition.
            graph.appScope.launch {
                recordDismissal(graph, reminder, day)
            }
            // launch returns a Job, so Unit keeps the lambda typed as () -> Unit.
            Unit
        }
    }

    // Back still dismisses through onDismissRequest. Taps outside the dialog do nothing.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            ReminderCard(reminder = reminder, onDismiss = dismiss, focusRequester = focusRequester)
        }
        LaunchedEffect(reminder.accountKey, reminder.localDay) { requestInitialFocus(focusRequester) }
    }
}

/** Persists today's dismissal, so the popup stays away for this account until tomorrow. */
private suspend fun recordDismissal(graph: AppGraph, reminder: SubscriptionReminder, day: String) {
    graph.subscriptionReminders.recordShown(reminder.accountKey, day)
}

/** The expiry notice: which account, how many days are left, and an OK that dismisses it. */
@Composable
private fun ReminderCard(reminder: SubscriptionReminder, onDismiss: () -> Unit, focusRequester: FocusRequester) {
    Column(Modifier.widthIn(max = 520.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Subscription expiring", style = MaterialTheme.typography.titleLarge)
        // For example, daysLeft 1 gives "1 day" and daysLeft 3 gives "3 days".
        val days = if (reminder.daysLeft == 1) "1 day" else "${reminder.daysLeft} days"
        Text(
            "${reminder.accountName} expires in $days (${formatDateTime(reminder.expiresAtMs)}). Renew it with your provider to keep watching.",
            style = MaterialTheme.typography.bodyMedium,
        )
        TvButton(onClick = onDismiss, modifier = Modifier.focusRequester(focusRequester)) { Text("OK") }
    }
}

/** The dialog's window attaches a frame or two after composition; focus is retried until it takes. */
private suspend fun requestInitialFocus(focusRequester: FocusRequester) {
    // At most 10 tries, one frame apart. runCatching absorbs the exception thrown while the node
    // is unattached, and if every try fails, focus is simply left unset.
    repeat(10) {
        if (runCatching { focusRequester.requestFocus() }.isSuccess) return
        awaitFrame()
    }
}
