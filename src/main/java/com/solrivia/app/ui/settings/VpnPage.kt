/*
 * Renders the VPN settings as rows driven by VpnViewModel. They are a status row with connect or
 * disconnect and a location button, a per-app routing toggle, an inline custom-config form, and
 * one row per saved provider login. The picker and login dialogs appear only while the view
 * model's pickerOpen and loginPrompt say so. vm.refocus names which of the two opening buttons
 * gets focus back. VpnPicker has two levels, the servers and then the chosen server's locations,
 * and Back climbs one level before closing. VpnLoginDialog keeps the typed credentials in local
 * state and hands them to vm.submitLogin through a submit lambda; PhoneEntryDialog can fill them
 * first.
 */
package com.solrivia.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solrivia.app.AppGraph
import com.solrivia.app.data.pairing.EntryField
import com.solrivia.app.ui.common.PhoneEntryDialog
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.TvTextField
import com.solrivia.app.vpn.VpnState

/**
 * Settings › VPN (also the `vpn` screen): connect to the last location or pick a provider
 * server and location, the user's own .ovpn config ("My VPN") with its login, this-app-only
 * routing, and the saved provider logins. All state lives in [VpnViewModel].
 */
@Composable
fun VpnPage(graph: AppGraph) {
    // Same factory pattern as Settings: viewModel() reuses the existing VpnViewModel, and a new
    // one is built from graph only when none exists.
    val vm: VpnViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VpnViewModel(graph) as T
    })
    val state by vm.state.collectAsState()
    // Maps provider to saved login; it is empty until the flow emits, so no login rows show at
    // first.
    val logins by vm.logins.collectAsState(initial = emptyMap())
    val serverFocus = remember { FocusRequester() }
    val ownFocus = remember { FocusRequester() }

    // Focus goes back to the button a picker or panel was opened from.
    LaunchedEffect(vm.refocus) {
        // Clearing refocus restarts this effect with null, which returns at once; it also makes a
        // later request for the same target a key change, so the effect fires again.
        val target = vm.refocus ?: return@LaunchedEffect
        vm.refocus = null
        // OWN_VPN_BUTTON sends focus to the My VPN button and any other target to Choose location;
        // runCatching covers a requester that is not attached.
        runCatching { (if (target == VpnRefocus.OWN_VPN_BUTTON) ownFocus else serverFocus).requestFocus() }
    }

    SectionHeader("VPN", "Send the app's traffic through a VPN server.")
    val status = when (val s = state) {
        VpnState.Disconnected -> "Not connected"
        is VpnState.Connecting -> "Connecting to ${s.server}…"
        is VpnState.Connected -> "Connected to ${s.server}"
        is VpnState.Error -> s.message
        else -> s.toString()
    }
    // A connect error from the view model replaces the state text, and a blank last selection
    // shows a placeholder as the title.
    SettingRow(vm.lastSelection.ifBlank { "No location chosen" }, vm.connectError ?: status) {
        // Connecting counts as active, so a connection still in progress shows Disconnect instead
        // of Connect.
        if (state is VpnState.Connected || state is VpnState.Connecting) {
            TvButton(onClick = { vm.disconnect() }) { Text("Disconnect") }
        } else {
            TvButton(onClick = { vm.connectLast() }) { VpnPageButtonLabel(vm) }
        }
        TvOutlinedButton(onClick = { vm.openPicker() }, modifier = Modifier.focusRequester(serverFocus)) {
            Text("Choose location")
        }
    }
    SettingRow("This app only", if (vm.perAppOnly) "Only this app uses the VPN." else "Every app uses the VPN.") {
        // Saves the inverse of the current setting; the row text and the button label both follow
        // vm.perAppOnly.
        TvOutlinedButton(onClick = { vm.savePerAppOnly(!vm.perAppOnly) }) { Text(if (vm.perAppOnly) "Use for all apps" else "Use for this app only") }
    }
    SettingRow("My VPN", vm.customConfigUrl.ifBlank { "Your own OpenVPN config address." }) {
        TvOutlinedButton(onClick = { vm.openOwnVpn() }, modifier = Modifier.focusRequester(ownFocus)) { Text("Set up") }
    }
    // Each edit in this form goes straight to vm.saveCustomConfigUrl, saveUsername or
    // savePassword; nothing is held back until Connect.
    if (vm.ownVpnOpen) {
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            TvTextField(vm.customConfigUrl, { vm.saveCustomConfigUrl(it) }, "Config URL (.ovpn or .zip, https)", Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            TvTextField(vm.username, { vm.saveUsername(it) }, "Username", Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            TvTextField(vm.password, { vm.savePassword(it) }, "Password", Modifier.fillMaxWidth(), true)
            vm.ownError?.let { Hint(it) }
            // An empty title gives the Close and Connect buttons the row layout without a label.
            SettingRow("") {
                TvOutlinedButton(onClick = { vm.closeOwnVpn() }) { Text("Close") }
                TvButton(onClick = { vm.connectOwn() }) { Text("Connect") }
            }
        }
    }
    // One row per provider; Change hands the stored login to the view model, while Forget passes
    // only the provider key.
    logins.forEach { (provider, login) ->
        SettingRow("${login.label} login", login.username.ifBlank { "No username" }) {
            TvOutlinedButton(onClick = { vm.changeLogin(provider, login) }) { Text("Change") }
            TvOutlinedButton(onClick = { vm.forgetLogin(provider) }) { Text("Forget") }
        }
    }

    if (vm.pickerOpen) VpnPicker(vm)
    // VpnLoginDialog remembers its fields without keys, so key(prompt) discards them when a
    // different prompt arrives; without it the earlier prompt's text would stay.
    vm.loginPrompt?.let { prompt ->
        key(prompt) { VpnLoginDialog(vm, prompt) }
    }
}

/** The server list, or the expanded server's locations. Back steps out one level. */
@Composable
private fun VpnPicker(vm: VpnViewModel) {
    Dialog(onDismissRequest = { vm.closePicker() }) {
        // Back inside the dialog steps from a server's locations to the server list, and from the
        // list it closes the picker.
        BackHandler { if (vm.expandedServer != null) vm.backToServers() else vm.closePicker() }
        Column(
            Modifier
                .width(420.dp)
                .heightIn(max = 520.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            val server = vm.expandedServer
            Text(server?.name ?: "Choose a VPN", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            val first = remember { FocusRequester() }
            when {
                // The loading text shows only while busy with no servers; once servers exist they
                // are listed even while busy.
                server == null && vm.busy && vm.servers.isEmpty() -> Text("Loading servers…")
                server == null && vm.servers.isEmpty() -> Text("No VPN servers are available.")
                server == null -> vm.servers.forEachIndexed { i, s ->
                    TvOutlinedButton(
                        onClick = { vm.openServer(s) },
                        modifier = Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(first) else Modifier),
                    ) { Text(s.name) }
                }
                // With a server expanded, loading takes precedence over an error, and an error
                // over the list; an empty location list leaves only the Back button.
                vm.loadingLocations -> Text("Loading locations…")
                vm.locationError != null -> Text(vm.locationError.orEmpty())
                else -> vm.locations.forEachIndexed { i, location ->
                    TvOutlinedButton(
                        onClick = { vm.connect(server, location) },
                        modifier = Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(first) else Modifier),
                    ) { Text(location.name) }
                }
            }
            Spacer(Modifier.height(12.dp))
            TvOutlinedButton(onClick = { if (server != null) vm.backToServers() else vm.closePicker() }) {
                Text(if (server != null) "Back" else "Close")
            }
            // Re-runs when the level or either list size changes, so focus moves to the first
            // entry; runCatching covers a loading or empty list, where no button holds the
            // requester.
            LaunchedEffect(server, vm.servers.size, vm.locations.size) { runCatching { first.requestFocus() } }
        }
    }
}

/** The provider login prompt; the credentials can also be typed on a phone. */
@Composable
private fun VpnLoginDialog(vm: VpnViewModel, prompt: VpnLoginPrompt) {
    // Seeded from the prompt once; a new prompt gets fresh fields only because the caller wraps
    // this dialog in key(prompt).
    val user = remember { mutableStateOf(prompt.username) }
    val pass = remember { mutableStateOf(prompt.password) }
    val phone = remember { mutableStateOf(false) }
    val phoneFocus = remember { FocusRequester() }
    val submitFocus = remember { FocusRequester() }
    // ready is true only when neither field is blank; for example, a filled username with an empty
    // password keeps it false.
    val ready = user.value.isNotBlank() && pass.value.isNotBlank()
    val submit: (String, String) -> Unit = { u, p -> vm.submitLogin(prompt, u, p) }
    Dialog(onDismissRequest = { vm.cancelLogin() }) {
        VpnLoginDialogContent(
            onDismiss = { vm.cancelLogin() },
            prompt = prompt,
            user = user,
            pass = pass,
            phone = phone,
            phoneFocus = phoneFocus,
            submitFocus = submitFocus,
            ready = ready,
            onSubmit = submit,
        )
    }
    // The phone form starts with the current username but an empty password. On submit only the
    // keys it returns overwrite the local fields, and both submit and dismiss close it.
    if (phone.value) {
        PhoneEntryDialog(
            title = "Sign in to ${prompt.label}",
            fields = listOf(
                EntryField("user", "Username", initial = user.value),
                EntryField("pass", "Password", secret = true),
            ),
            onSubmit = { values ->
                values["user"]?.let { user.value = it }
                values["pass"]?.let { pass.value = it }
                phone.value = false
            },
            onDismiss = { phone.value = false },
        )
    }
}
