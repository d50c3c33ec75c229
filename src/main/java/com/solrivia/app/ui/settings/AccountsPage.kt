/*
 * Draws the Accounts section from the account lists passed in. It reads each Xtream line's live
 * status from the view model's accountInfo map, which loadAccountInfo fills after composition. One
 * remembered key, shared by every RemoveButton on the page, tracks which removal is waiting for
 * its second press. Emby server choices and the Emby and CloudTV status texts are view-model state
 * that the buttons' calls update, and the page only reads them.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.accounts.ConnectSession
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.accounts.key
import com.solrivia.app.data.signin.SignInConfig
import com.solrivia.app.ui.common.EmbySignedOutCard
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import java.text.DateFormat
import java.util.Date

/** The live stream formats an Xtream line can be switched between. */
private val LIVE_FORMATS = listOf("ts", "m3u8")

/**
 * Settings › Accounts: each Xtream line with its live status (expiry, connections), its live
 * format and removal; the Emby server (Connect server switch, certificate check, trust and
 * revoke, sign-in again, sign out); each CloudTV account with its profile and removal.
 * Removal asks once more before it runs, since it deletes everything stored under the account.
 */
@Composable
fun AccountsPage(
    graph: AppGraph,
    model: SettingsViewModel,
    nav: NavController,
    xtreamAccounts: List<XtreamAccount>,
    cloudTvAccounts: List<CloudTvAccount>,
    emby: EmbyAccount?,
    connectSession: ConnectSession?,
    builtInSignIn: SignInConfig?,
) {
    // The key that asked to be removed and waits for the second press.
    var confirming by remember { mutableStateOf<String?>(null) }

    SectionHeader("Accounts", "The services this device signs in to.")

    // Keyed on the list itself, so the load runs when the page appears and again whenever a
    // different account list arrives, not on every recomposition.
    LaunchedEffect(xtreamAccounts) { model.loadAccountInfo(xtreamAccounts) }
    xtreamAccounts.forEach { account ->
        val status = when (val info = model.accountInfo[account.key]) {
            // A null entry means the map has nothing for this key yet, for example before the
            // first load, and it reads the same as Loading.
            null, SettingsViewModel.AccountInfo.Loading -> "Checking the account…"
            is SettingsViewModel.AccountInfo.Failed -> "Could not check the account: ${info.message}"
            is SettingsViewModel.AccountInfo.Ready -> xtreamStatusLine(info)
        }
        SettingRow(account.displayName, "${account.base} · $status") {
            // Reloads only this line with force set, apart from the page-wide load in the effect
            // above.
            TvOutlinedButton(onClick = { model.loadAccountInfo(listOf(account), force = true) }) { Text("Refresh") }
        }
        // Only the formats the panel allows, when it names any.
        val formats = account.allowedLiveFormats.filter { it in LIVE_FORMATS }.ifEmpty { LIVE_FORMATS }
        // Example: allowed formats ["m3u8", "rtmp"] filter down to ["m3u8"], so only HLS is
        // offered; an empty list, or one with only unknown formats, falls back to both MPEG-TS and
        // HLS.
        SettingRow("Live format", "How this line's channels are streamed.") {
            formats.forEach { format ->
                val label = if (format == "ts") "MPEG-TS" else "HLS"
                // The current format is drawn filled with a click that does nothing; only the
                // other formats switch the line when pressed.
                if (account.liveFormat == format) {
                    TvButton(onClick = {}) { Text(label) }
                } else {
                    TvOutlinedButton(onClick = { model.setLiveFormat(account, format) }) { Text(label) }
                }
            }
            // Keyed by account.key, so confirming one line's removal cannot remove another line.
            RemoveButton(account.key, confirming, { confirming = it }) { model.signOutXtream(account) }
        }
        Spacer(Modifier.height(8.dp))
    }

    if (emby != null) {
        // The title falls back to "Emby" for a blank username, and the subtitle gains a note while
        // a certificate pin is stored.
        SettingRow(
            "${emby.username.ifBlank { "Emby" }} (Emby)",
            emby.serverUrl + if (emby.trustedCertPin != null) " · certificate trusted on this device" else "",
        ) {
            // Server switching is offered only while a Connect session exists.
            if (connectSession != null) {
                TvOutlinedButton(onClick = { model.loadEmbyServers() }, enabled = !model.busy) { Text("Switch server") }
            }
            TvOutlinedButton(onClick = { model.checkEmbyCertificate() }, enabled = !model.busy) { Text("Check certificate") }
            if (emby.trustedCertPin != null) {
                TvOutlinedButton(onClick = { model.revokeEmbyCertificate() }) { Text("Stop trusting") }
            }
            // The Emby entry is keyed by its server URL in the same confirming state as the
            // account keys.
            RemoveButton(emby.serverUrl, confirming, { confirming = it }) { model.signOutEmby() }
        }
        // Null means no server list has been loaded; each loaded choice gets its own row.
        model.serverChoices?.forEach { choice ->
            SettingRow(choice.label, choice.address) {
                TvOutlinedButton(onClick = { model.switchEmbyServer(choice) }, enabled = !model.busy) { Text("Use this server") }
            }
        }
        model.embyStatus?.let { Hint(it) }
        EmbySignedOutCard(graph, nav)
        Spacer(Modifier.height(8.dp))
    }

    cloudTvAccounts.forEach { account ->
        SettingRow(
            account.displayName,
            if (account.profileName.isNotBlank()) "Favorites follow ${account.profileName}" else "TV service",
        ) {
            TvOutlinedButton(onClick = { model.loadCloudTvProfiles(account) }, enabled = !model.busy) { Text("Who's watching?") }
            RemoveButton(account.key, confirming, { confirming = it }) { model.signOutCloudTv(account) }
        }
    }
    model.cloudTvStatus?.let { Hint(it) }

    Spacer(Modifier.height(12.dp))
    SettingRow(
        "Add an account",
        if (builtInSignIn != null) "Sign in with your provider, or add a line, server or code." else
            "Add a line, an Emby server, a TV service or a provider code.",
    ) {
        TvOutlinedButton(onClick = { nav.navigate("setup") }) { Text("Add account") }
    }
    // The message shows only when all three account sources are empty.
    if (xtreamAccounts.isEmpty() && emby == null && cloudTvAccounts.isEmpty()) {
        Text("No accounts yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Remove, then "Confirm removal" on the second press; only one account asks at a time. */
@Composable
private fun RemoveButton(id: String, confirming: String?, setConfirming: (String?) -> Unit, remove: () -> Unit) {
    // The pending state is cleared before remove runs, so the button falls back to "Remove"
    // afterwards.
    if (confirming == id) {
        TvButton(onClick = { setConfirming(null); remove() }) { Text("Confirm removal") }
    } else {
        // Writing this id replaces any other pending key, which cancels another account's waiting
        // confirmation.
        TvOutlinedButton(onClick = { setConfirming(id) }) { Text("Remove") }
    }
}

/** Status, expiry and connections as one line; a zero expiry means the line never expires. */
internal fun xtreamStatusLine(ready: SettingsViewModel.AccountInfo.Ready): String {
    val info = ready.info
    // expDate is in seconds, multiplied by 1000 into the milliseconds Date expects, then formatted
    // as a medium date in the device locale; zero or below reads as no expiry.
    val expiry = if (info.expDate > 0) {
        "expires " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(info.expDate * 1000))
    } else {
        "no expiry"
    }
    // Only the exact string "1" marks a trial.
    val trial = if (info.isTrial == "1") " · trial" else ""
    // Example: status "Active", expDate 0, 1 active of 2 max, isTrial "1" gives "Active · no
    // expiry · 1/2 connections · trial"; a blank status reads "Unknown".
    return "${info.status.ifBlank { "Unknown" }} · $expiry · ${info.activeConnections}/${info.maxConnections} connections$trial"
}
