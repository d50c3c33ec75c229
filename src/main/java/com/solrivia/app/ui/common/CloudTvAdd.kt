/*
 * Renders a CloudTV account form and runs the add or sign-in flow when its button is pressed.
 * Input arrives through the inline text fields or through PhoneEntryDialog, and both write the
 * same remembered state. On submit the input is checked and the bootstrap resolves the account.
 * The account is then saved on the app scope and its profiles are checked, sometimes with a picker
 * shown before onAdded fires. onBusy(true) and onBusy(false) bracket the whole coroutine,
 * including failed runs.
 */
package com.solrivia.app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.cloudtv.CloudTvFavoritesSync
import com.solrivia.app.data.pairing.EntryField

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Adds a CloudTV account: enter the service ID, username and password, and
 * the account is resolved and saved as a
 * [com.solrivia.app.data.accounts.CloudTvAccount], then its profiles are checked.
 */
@Composable
fun CloudTvAddSection(
    graph: AppGraph,
    width: Dp = 360.dp,
    onBusy: (Boolean) -> Unit = {},
    onAdded: (displayName: String) -> Unit = {},
    /** Optional first-field focus target. */
    focusRequester: FocusRequester? = null,
    /**
     * Pinned service id. When set the section becomes a single-purpose signin:
     * the Service ID field is hidden, this id is used as is, and the button
     * reads "Sign in". Leave it null for the generic add flow.
     */
    serviceId: String? = null,
) {
    var serviceIdText by remember { mutableStateOf("") }
    var productIdText by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Only the Add outlined button sets this to true, and only the entry dialog's onDismiss sets
    // it back to false.
    var showEntry by remember { mutableStateOf(false) }
    // After save, the new account's profiles, shown as a picker when it has several.
    var pickProfiles by remember {
        // Either the profile picker's pick or its dismiss clears this, and each of those paths
        // calls onAdded exactly once.
        mutableStateOf<Pair<com.solrivia.app.data.accounts.CloudTvAccount, List<com.solrivia.app.data.cloudtv.CtProfile>>?>(null)
    }
    val scope = rememberCoroutineScope()
    // This one flag switches the visible fields, the titles, the button text, the error prefix and
    // how the saved account is labelled.
    val pinned = serviceId != null

    Text(if (pinned) "CloudTV" else "Add a CloudTV service", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    TvOutlinedButton(onClick = { showEntry = true }) { Text("Add") }

    val pad = Modifier.width(width).padding(vertical = 4.dp)
    // The focus target goes on whichever field comes first: Service ID in the generic flow, or
    // Username when pinned.
    val firstMod = if (focusRequester != null) pad.focusRequester(focusRequester) else pad
    // Service ID only for the generic add flow; pinned signin already implies it.
    if (!pinned) TvTextField(serviceIdText, { serviceIdText = it }, "Service ID", firstMod)
    TvTextField(username, { username = it }, "Username", if (pinned) firstMod else pad)
    TvTextField(password, { password = it }, "Password", pad, isPassword = true)
    if (!pinned) TvTextField(label, { label = it }, "Name (optional)", pad)
    Spacer(Modifier.height(8.dp))
    TvButton(
        onClick = {
            val sid = serviceId ?: serviceIdText.trim()
            val pid = productIdText.trim().let { if (it.isEmpty()) 0 else it.toIntOrNull() }
            when {
                // The checks run top to bottom, and only the first failing message is shown. A
                // pinned but blank serviceId still stops here.
                sid.isBlank() -> message = "Enter a Service ID."
                pid == null -> message = "Product ID must be a number, or leave it blank to detect it."
                username.isBlank() || password.isBlank() -> message = "Enter your username and password."
                else -> scope.launch {
                    // While busy is true the button's enabled expression is false, so a second
                    // click can't start a parallel run.
                    busy = true; onBusy(true)
                    try {
                        message = if (pinned) "Signing in…" else "Resolving service…"
                        // The resolved account's label is replaced before anything is saved. The
                        // result is then matched as Ok or Err below.
                        val result = outcomeOf {
                            graph.cloudTvBootstrap.resolve(
                                sid, pid, username.trim(), password,
                            ).copy(
                                // Pinned: the username doubles as the account's
                                // label. Generic add: the optional name box.
                                label = if (pinned) username.trim() else label.trim(),
                            )
                        }
                        when (result) {
                            is Outcome.Ok -> {
                                val account = result.value
                                // The save runs as an async job in graph.appScope, not in this
                                // composable's scope. Cancelling the awaiting coroutine therefore
                                // doesn't cancel the save itself. The await holds the flow until
                                // the save finishes.
                                graph.appScope.async {
                                    graph.saveCloudTvAccount(account)
                                }.await()
                                // Inputs are cleared only after a successful save. On Err they
                                // keep their values so the user can retry.
                                serviceIdText = ""; productIdText = ""
                                username = ""; password = ""; label = ""
                                message = "Checking profiles…"
                                // Multi-profile: if the account has several, let this
                                // person pick their own.
                                val check = graph.cloudTvFavoritesSync.ensureProfile(account.key)
                                // This message is set before branching, so it shows behind the
                                // picker as well.
                                message = "Added ${account.displayName}"
                                if (check is CloudTvFavoritesSync.ProfileCheck.NeedsPick) {
                                    pickProfiles = account to check.profiles
                                } else {
                                    onAdded(account.displayName)
                                }
                            }
                            is Outcome.Err -> {
                                // For example, a pinned failure reads "Couldn't sign in: "
                                // followed by the Err message, and a generic failure reads "Could
                                // not add: " followed by it.
                                message = (if (pinned) "Couldn't sign in: " else "Could not add: ") +
                                    result.message
                            }
                        }
                    } finally {
                        // The finally block runs on success, on Err and on cancellation, so
                        // onBusy(false) always follows onBusy(true).
                        busy = false; onBusy(false)
                    }
                }
            }
        },
        // Pinned: only username + password needed (Service ID is fixed); generic
        // add also needs the Service ID.
        enabled = !busy && (pinned || serviceIdText.isNotBlank()) &&
            username.isNotBlank() && password.isNotBlank(),
    ) { Text(if (pinned) "Sign in" else "Add") }

    // The message stays on screen until a later click or flow step overwrites it. Nothing resets
    // it to null.
    message?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }

    // Profile picker after a successful save — the just-added account's profiles.
    pickProfiles?.let { (acc, profiles) ->
        CloudTvProfilePickerDialog(
            profiles = profiles,
            accountName = acc.displayName,
            onPick = { profile ->
                pickProfiles = null
                graph.appScope.launch { graph.cloudTvFavoritesSync.choose(acc.key, profile) }
                onAdded(acc.displayName)
            },
            onDismiss = {
                pickProfiles = null
                onAdded(acc.displayName)
            },
        )
    }

    if (showEntry) {
        // Unlike the other fields, the password field is given no current value, so the dialog
        // doesn't start with the stored password.
        val fields = if (pinned) {
            listOf(
                EntryField("user", "Username", username),
                EntryField("pass", "Password", secret = true),
            )
        } else {
            listOf(
                EntryField("service", "Service ID", serviceIdText),
                EntryField("user", "Username", username),
                EntryField("pass", "Password", secret = true),
                EntryField("label", "Name (optional)", label),
            )
        }
        // onSubmit writes back only the keys present in the result map. A blank password is
        // ignored, so an empty submission keeps the password already entered. The dialog fills the
        // fields but starts nothing; the user still presses the main button.
        PhoneEntryDialog(
            title = if (pinned) "Sign in to CloudTV" else "Add a CloudTV service",
            fields = fields,
            onSubmit = { m ->
                m["service"]?.let { serviceIdText = it }
                m["user"]?.let { username = it }
                m["pass"]?.takeIf { it.isNotBlank() }?.let { password = it }
                m["label"]?.let { label = it }
            },
            onDismiss = { showEntry = false },
        )
    }
}
