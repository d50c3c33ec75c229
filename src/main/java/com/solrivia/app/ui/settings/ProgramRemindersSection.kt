/*
 * Renders the program-reminders part of settings. It collects reminder state, the parental lock
 * sets and the session unlock flag from the graph, and re-checks notification and exact-alarm
 * permissions whenever the lifecycle state changes. When either permission is missing, a row
 * offers a button into system settings. Each saved reminder gets its own row, masked when its
 * channel is locked, with a Remove button that dismisses it on a coroutine. Failures write into
 * one shared error state shown at the end, and a successful dismiss clears it.
 */
package com.solrivia.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solrivia.app.AppGraph
import com.solrivia.app.R
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.reminders.EpgReminderDelivery
import com.solrivia.app.data.reminders.EpgReminderState
import com.solrivia.app.ui.common.TvOutlinedButton
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ProgramRemindersSection(graph: AppGraph) {
    // The empty state, sets and flags passed here are shown until the flows first emit, so the
    // first frame can briefly show "No program reminders saved".
    val state by graph.epgReminders.states.collectAsState(EpgReminderState())
    val locked by graph.parental.locked.collectAsState(emptySet())
    val lockedCategories by graph.parental.lockedCategories.collectAsState(emptySet())
    val unlockedSession by graph.parentalSession.unlocked.collectAsState()
    val context = LocalContext.current
    val appLabel = stringResource(R.string.app_name)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-check permissions whenever the lifecycle state changes (e.g. returning from settings).
    val readinessKey by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Keying on the lifecycle state recomputes both checks on each transition; without the key
    // they would be read once and stay stale.
    val exactReady = remember(readinessKey) {
        EpgReminderDelivery.exactAllowed(context)
    }
    val notificationsReady = remember(readinessKey) {
        EpgReminderDelivery.notificationsAllowed(context)
    }
    val scope = rememberCoroutineScope()
    // A single error slot is shared by all buttons, so only the most recent failure message is
    // kept.
    val actionError = remember { mutableStateOf<String?>(null) }

    SectionHeader("Program reminders")
    SettingRow(
        title = "Remind me before a show",
        subtitle = "Select a future program in the TV guide and choose Remind me. Alerts use the saved guide time, two minutes before the start.",
    )
    if (!notificationsReady) {
        SettingRow(
            title = "Background notifications",
            subtitle = "Notifications are disabled. Reminders still pop up while $appLabel is open.",
        ) {
            TvOutlinedButton(
                onClick = remember(context, appLabel) {
                    {
                        // From API 26 the app's own notification page is opened; older devices
                        // fall back to the general app details screen.
                        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        } else {
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                        }
                        openAppSettings(
                            context = context,
                            appLabel = appLabel,
                            actionError = actionError,
                            intent = intent,
                        )
                    }
                },
            ) { Text("Notifications") }
        }
    }
    // The exact-alarm request screen exists only from API 31, so below that the row stays hidden
    // even when exact alarms are not allowed.
    if (!exactReady && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        SettingRow(
            title = "Background timing",
            subtitle = "Allow timely reminders to avoid delayed alerts when $appLabel is closed.",
        ) {
            TvOutlinedButton(
                onClick = remember(context, appLabel) {
                    {
                        openAppSettings(
                            context = context,
                            appLabel = appLabel,
                            actionError = actionError,
                            intent = Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    }
                },
            ) { Text("Timing") }
        }
    }
    if (state.reminders.isEmpty()) {
        SettingRow("No program reminders saved")
    }
    // Keying by id ties each row's remembered click handler to its reminder rather than its
    // position, so removing one row does not shift handlers onto its neighbours.
    state.reminders.forEach { reminder ->
        key(reminder.id) {
            // An unlocked session shows every reminder; otherwise the policy decides from the
            // account, stream and category against both lock sets.
            val restricted = !unlockedSession && ParentalPolicy.channelLocked(
                reminder.accountKey,
                reminder.streamId,
                reminder.categoryId,
                locked,
                lockedCategories,
            )
            // Locked rows hide the title, channel and start time.
            SettingRow(
                title = if (restricted) "🔒 Locked" else reminder.title,
                subtitle = if (restricted) {
                    "Locked channel"
                } else {
                    "${reminder.channelName} · ${
                        DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT,
                        ).format(Date(reminder.startMs))
                    }"
                },
            ) {
                TvOutlinedButton(
                    onClick = remember(scope, graph, reminder) {
                        {
                            scope.launch {
                                try {
                                    // Both the id and the generation are passed, so the repository
                                    // receives the exact version this row was built from.
                                    graph.epgReminders.dismiss(reminder.id, reminder.generation)
                                    actionError.value = null
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    actionError.value = "Couldn't remove the reminder. Please try again."
                                }
                            }
                        }
                    },
                ) { Text("Remove") }
            }
        }
    }
    // A null value shows nothing.
    actionError.value?.let { Text(it) }
}

/**
 * Starts the given settings intent and, if that throws (for example, when no activity handles it),
 * tells the user to open the permissions manually.
 */
private fun openAppSettings(
    context: Context,
    appLabel: String,
    actionError: MutableState<String?>,
    intent: Intent,
) {
    // runCatching catches any Throwable here; a successful launch leaves any earlier error message
    // in place.
    runCatching { context.startActivity(intent) }
        .onFailure {
            actionError.value = "Open $appLabel's permissions in device settings."
        }
}
