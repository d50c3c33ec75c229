package com.solrivia.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.solrivia.app.data.pairing.EntryField
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.signin.SignInConfig
import com.solrivia.app.ui.common.TvErrorDialog
import androidx.compose.runtime.LaunchedEffect

private fun writePhoneEntryRequest(s: androidx.compose.runtime.MutableState<PhoneEntryRequest?>, v: PhoneEntryRequest?) { s.value = v }
private fun readFlag1(s: androidx.compose.runtime.MutableState<Boolean>) = s.value
private fun writeFlag1(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readFlag2(s: androidx.compose.runtime.MutableState<Boolean>) = s.value
private fun writeFlag2(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readPortalBinding(s: androidx.compose.runtime.State<PortalBinding?>) = s.value
private fun readProgress(s: androidx.compose.runtime.State<Float>) = s.value
private fun readSignInConfig(s: androidx.compose.runtime.State<SignInConfig?>) = s.value
private fun readPhoneEntryRequest(s: androidx.compose.runtime.MutableState<PhoneEntryRequest?>) = s.value
private fun submitText(deliver: () -> Unit, value: String) { deliver() }

private fun openXtreamForm(open: (String, List<EntryField>, (Map<String, String>) -> Unit) -> Unit, vm: SetupViewModel) {
    open(
        "Add Xtream Codes",
        listOf(
            EntryField("server", "Server (host:port)", vm.xtServer),
            EntryField("user", "Username", vm.xtUser),
            EntryField("pass", "Password", secret = true),
            EntryField("label", "Name (optional, e.g. Live TV)", vm.xtLabel),
        ),
    ) { r ->
        r["server"]?.let { vm.xtServer = it }
        r["user"]?.let { vm.xtUser = it }
        // The password field has no prefilled value, so it always opens empty. Only keys present
        // in the result overwrite the view model, and any absent key leaves its previous value.
        r["pass"]?.let { vm.xtPass = it }
        r["label"]?.let { vm.xtLabel = it }
    }
}

private fun openEmbyServerForm(open: (String, List<EntryField>, (Map<String, String>) -> Unit) -> Unit, vm: SetupViewModel) {
    open(
        "Add Emby server",
        listOf(
            EntryField("server", "Server URL", vm.embyServer),
            EntryField("user", "Username", vm.embyUser),
            EntryField("pass", "Password", secret = true),
        ),
    ) { r ->
        r["server"]?.let { vm.embyServer = it }
        r["user"]?.let { vm.embyUser = it }
        r["pass"]?.let { vm.embyPass = it }
    }
}

private fun openEmbyConnectForm(open: (String, List<EntryField>, (Map<String, String>) -> Unit) -> Unit, vm: SetupViewModel) {
    open(
        "Emby Connect sign-in",
        listOf(
            EntryField("user", "Emby Connect email or username", vm.embyUser),
            EntryField("pass", "Password", secret = true),
        ),
    ) { r ->
        r["user"]?.let { vm.embyUser = it }
        r["pass"]?.let { vm.embyPass = it }
    }
}

private fun readFlag3(s: androidx.compose.runtime.MutableState<Boolean>) = s.value
private fun writeFlag3(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { s.value = v }

private fun openActivationForm(open: (String, List<EntryField>, (Map<String, String>) -> Unit) -> Unit, vm: SetupViewModel) {
    open(
        "Enter activation code",
        listOf(EntryField("activation", "Activation code")),
    ) { r -> r["activation"]?.let { vm.activationCode = it } }
}

private fun openProviderForm(open: (String, List<EntryField>, (Map<String, String>) -> Unit) -> Unit, vm: SetupViewModel) {
    open(
        "Enter provider details",
        listOf(
            EntryField("portal", "Portal address", vm.portalUrl),
            EntryField("code", "Pairing code"),
        ),
    ) { r ->
        r["portal"]?.let { vm.portalUrl = it }
        // The pairing code also opens empty, while the portal address is prefilled from
        // vm.portalUrl.
        r["code"]?.let { vm.pairCode = it }
    }
}

/**
 * Adds the services from the provider's portal, then goes to the home destination and clears
 * the back stack. On error a dialog is shown and dismissing it goes back.
 */
@Composable
fun PortalAddScreen(graph: com.solrivia.app.AppGraph, nav: NavController) {
    // viewModel() keeps one SetupViewModel per back stack entry, so this factory runs only when
    // none exists yet and graph is read only then.
    val vm: SetupViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SetupViewModel(graph) as T
    })
    // Popping up to the graph's own id inclusively empties the whole back stack, so Back from home
    // leaves the app instead of coming back here. remember keeps one lambda per NavController.
    val goHome: () -> Unit = remember(nav) { {
        nav.navigate("home") { popUpTo(nav.graph.id) { inclusive = true } }
    } }
    // Keyed on Unit, so the add starts once when this screen enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) { vm.addFromPortal(goHome) }
    vm.error?.let { message ->
        val dismiss: () -> Unit = remember(vm, nav) { { vm.error = null; nav.popBackStack() } }
        TvErrorDialog(message = message, onDismiss = dismiss)
    }
    // Emby self-signed certificate prompt.
    vm.embyCertPrompt?.let { prompt ->
        val trust = remember(vm) { { vm.trustEmbyCertificate() } }
        val cancel = remember(vm) { { vm.cancelEmbyCertificate() } }
        // The prompt stays up until trust or cancel changes embyCertPrompt in the view model.
        EmbyCertDialog(prompt = prompt, onTrust = trust, onCancel = cancel)
    }
    Column(Modifier.fillMaxSize().padding(48.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Adding services from your provider…", style = MaterialTheme.typography.headlineSmall)
        // The heading always shows; the spinner and its 24dp gap appear only while busy is true.
        if (vm.busy) {
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator()
        }
    }
}
