/*
 * Renders the sign-in screen, where a user connects a provider by activation code or portal
 * pairing, Xtream Codes, CloudTV or Emby, and a second screen that adds services from a provider
 * portal. SetupScreen reads and writes all form text, busy flags, errors and PIN state on a
 * SetupViewModel. Each sign-in call receives a local goHome callback, which replaces the whole
 * back stack with the home destination. Tab ids are 3 for provider code, 0 for Xtream, 2 for
 * CloudTV, 1 for Emby and -1 for nothing picked yet, and a built-in sign-in config narrows which
 * of them appear. The open...Form helpers turn a form into a phone entry request, and the values
 * it returns are copied back into the view-model fields.
 */
package com.solrivia.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

import com.solrivia.app.AppGraph
import com.solrivia.app.data.pairing.EntryField
import com.solrivia.app.ui.common.CloudTvAddSection
import com.solrivia.app.ui.common.PhoneEntryDialog
import com.solrivia.app.ui.common.TextSizeDialog
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvErrorDialog
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.TvTextButton
import com.solrivia.app.ui.common.TvTextField
import com.solrivia.app.ui.mode.LocalIsMobile
import com.solrivia.app.ui.settings.ThemePresetDialog
import androidx.compose.material3.CircularProgressIndicator
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.signin.SignInConfig

/**
 * Builds the sign-in screen from view-model state. startTab only seeds the view model's first tab,
 * because the factory runs only when no SetupViewModel exists yet for this owner.
 */
@Composable
fun SetupScreen(
    graph: AppGraph,
    nav: NavController,
    startTab: Int = -1,
) {
    // The factory ignores modelClass and always builds a SetupViewModel from graph and startTab.
    // The unchecked cast holds because this call site requests SetupViewModel.
    val vm: SetupViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SetupViewModel(graph, startTab) as T
    })
    // Non-null while a phone entry dialog is open. requestPhoneEntry sets it, and within this
    // function only the dialog's onDismiss clears it.
    var phoneEntryRequest by remember { mutableStateOf<PhoneEntryRequest?>(null) }
    // Passed to the open...Form helpers as the hook that opens the phone entry dialog. It takes a
    // title, the fields, and a callback that receives the submitted key-to-value map.
    val requestPhoneEntry: (String, List<EntryField>, (Map<String, String>) -> Unit) -> Unit = { title, fields, onSubmit ->
        phoneEntryRequest = PhoneEntryRequest(title, fields, onSubmit)
    }

    // Navigates to home and pops everything up to and including the nav graph root, so Back from
    // home cannot return to sign-in. Every sign-in path below uses it as its completion callback.
    fun goHome() {
        nav.navigate("home") {
            popUpTo(nav.graph.id) { inclusive = true }
        }
    }
    // request.apply receives the map from PhoneEntryDialog. The request itself stays set until
    // onDismiss clears it.
    phoneEntryRequest?.let { request ->
        PhoneEntryDialog(
            title = request.title,
            fields = request.fields,
            onSubmit = { request.apply(it) },
            onDismiss = { phoneEntryRequest = null },
        )
    }

    // Shows any view-model error in a dialog. Clearing vm.error here also re-runs the
    // activation-code focus effect further down.
    vm.error?.let { msg ->
        TvErrorDialog(message = msg, onDismiss = { vm.error = null })
    }

    // Shown while an Emby sign-in waits for the user to trust or reject a server certificate. Both
    // answers go back to the view model.
    vm.embyCertPrompt?.let { pending ->
        EmbyCertDialog(
            info = pending,
            onTrust = vm::trustEmbyCertificate,
            onCancel = vm::cancelEmbyCertificate,
        )
    }

    // Phones get tighter padding than TV layouts. The column scrolls because the longer forms can
    // run past the screen height.
    val mobile = LocalIsMobile.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (mobile) 16.dp else 48.dp, vertical = if (mobile) 16.dp else 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Sign in", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        // Appearance and VPN shortcuts, reachable before signing in.
        val fontScale by graph.prefs.fontScale.collectAsState(initial = 1f)
        // The dialog flags are plain remember state, so both dialogs close if the screen leaves
        // composition.
        var showTextSize by remember { mutableStateOf(false) }
        var showTheme by remember { mutableStateOf(false) }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TvOutlinedButton(onClick = { showTheme = true }) { Text("Theme") }
            TvOutlinedButton(onClick = { showTextSize = true }) { Text("Text size") }
            // Adds vpn on top of the current stack without popping, so Back returns to this
            // screen.
            TvOutlinedButton(onClick = { nav.navigate("vpn") }) { Text("VPN") }
        }
        Spacer(Modifier.height(16.dp))
        if (showTheme) {
            ThemePresetDialog(graph, onDismiss = { showTheme = false })
        }
        if (showTextSize) {
            // Changes go through vm.setFontScale. The value shown comes from the prefs flow and
            // starts at 1f until the first emission.
            TextSizeDialog(
                fontScale = fontScale,
                onChange = { v -> vm.setFontScale(v) },
                onDismiss = { showTextSize = false },
            )
        }

        // Null when no built-in sign-in config is present. Any non-null value switches the tab row
        // and the forms to the built-in variants below.
        val signInConfig = graph.builtInSignIn.config.collectAsState().value
        // With a built-in sign-in config, the shown form depends on what the config offers.
        val signInTab = if (signInConfig != null && vm.tab != 3) {
            // vm.tab 3 is never remapped. -1 stays -1 only when both Xtream and CloudTV are
            // offered. Because && binds tighter than ||, a config without Xtream always gives 2,
            // and otherwise 2 survives only if CloudTV is offered. Everything else falls back to
            // 0. Example: vm.tab 1 (Emby) with Xtream offered gives 0, and vm.tab -1 with only
            // Xtream offered also gives 0.
            when {
                vm.tab == -1 && signInConfig.offersXtream && signInConfig.offersCloudTv -> -1
                vm.tab == 2 && signInConfig.offersCloudTv || !signInConfig.offersXtream -> 2
                else -> 0
            }
        } else {
            vm.tab
        }

        // Handed to the built-in Xtream form or the CloudTV section. Nothing in this function
        // requests focus on it.
        val firstFocus = remember { FocusRequester() }

        if (signInConfig != null) {
            // Provider code is always listed and the other two depend on the config. The list
            // therefore holds one to three entries, and index i does not match the tab id.
            val choices = buildList {
                add(3 to "Provider code")
                if (signInConfig.offersXtream) add(0 to "Xtream Codes")
                if (signInConfig.offersCloudTv) add(2 to "CloudTV")
            }
            // Three requesters cover the longest possible choices list. Each is bound by list
            // position, not by tab id.
            val choiceFocus = remember { List(3) { FocusRequester() } }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                choices.forEachIndexed { i, (id, label) ->
                    val isCurrentTab = signInTab == id
                    val mod = Modifier.focusRequester(choiceFocus[i])
                    // Every tab switch calls cancelPin before changing vm.tab, so a pending PIN
                    // sign-in does not carry over to another form.
                    val onClickChoice = { vm.cancelPin(); vm.tab = id; Unit }
                    if (isCurrentTab) {
                        TvButton(onClick = onClickChoice, modifier = mod) { Text(label) }
                    } else {
                        TvOutlinedButton(onClick = onClickChoice, modifier = mod) { Text(label) }
                    }
                }
            }
            // Moves focus to the highlighted choice whenever signInTab changes. -1 finds no match,
            // so it falls back to index 0 (Provider code). runCatching swallows the exception
            // requestFocus throws when a requester is not attached yet.
            LaunchedEffect(signInTab) { runCatching { choiceFocus[choices.indexOfFirst { it.first == signInTab }.coerceAtLeast(0)].requestFocus() } }
        } else {
        // Without a built-in config all four methods are listed. This order is both the on-screen
        // order and the focus order.
        val tabItems = listOf(
            3 to "Provider code",
            0 to "Xtream Codes",
            2 to "CloudTV",
            1 to "Media (Emby)",
        )
        val tabFocus = remember { List(tabItems.size) { FocusRequester() } }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            tabItems.forEachIndexed { i, (id, label) ->
                val isCurrentTab = vm.tab == id
                val mod = Modifier.focusRequester(tabFocus[i])
                val onClickTab = { vm.cancelPin(); vm.tab = id; Unit }
                if (isCurrentTab) {
                    TvButton(onClick = onClickTab, modifier = mod) { Text(label) }
                } else {
                    TvOutlinedButton(onClick = onClickTab, modifier = mod) { Text(label) }
                }
            }
        }
        // Same focus rule as the built-in row, keyed on vm.tab. -1 maps to index 0, and getOrNull
        // guards the lookup.
        LaunchedEffect(vm.tab) { runCatching { tabFocus.getOrNull(tabItems.indexOfFirst { it.first == vm.tab }.coerceAtLeast(0))?.requestFocus() } }
        }
        Spacer(Modifier.height(16.dp))

        // Shared by the text fields below: full width with 4dp above and below.
        val fieldModifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        // Once 3 and -1 are excluded, signInTab can only be 0 or 2 here. 0 shows the built-in
        // Xtream form with the config's xtreamUrls, and 2 shows the CloudTV section for the
        // configured service.
        if (signInConfig != null && signInTab != 3 && signInTab != -1) {
            if (signInTab == 0) {
                BuiltInXtreamForm(vm, signInConfig.xtreamUrls, fieldModifier, firstFocus, requestPhoneEntry, ::goHome)
            } else {
                CloudTvAddSection(
                    graph,
                    onAdded = { goHome() },
                    focusRequester = firstFocus,
                    serviceId = signInConfig.cloudtvService,
                )
            }
            BuiltInSyncNote(graph)
        } else when (signInTab) {
            -1 -> {
                // -1 is the start state before any tab is picked, so only a hint is shown and no
                // form.
                Text(
                    "Pick how you sign in. Use Provider code if your provider gave you one; it sets up all your services.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            0 -> {
                val backToMenu = ::goHome
                // The server field points its Up focus here, so D-pad Up from the first field
                // lands on the phone entry button.
                val phoneEntry = remember { FocusRequester() }
                PhoneEntryButton(requester = phoneEntry) { openXtreamForm(requestPhoneEntry, vm) }
                TvTextField(vm.xtServer, { vm.xtServer = it }, "Server (host:port)", fieldModifier.focusProperties { up = phoneEntry })
                TvTextField(vm.xtUser, { vm.xtUser = it }, "Username", fieldModifier)
                TvTextField(vm.xtPass, { vm.xtPass = it }, "Password", fieldModifier, isPassword = true)
                TvTextField(vm.xtLabel, { vm.xtLabel = it }, "Name (optional, e.g. Live TV)", fieldModifier)
                // Only server and username are required, so password and name may be blank. The
                // button is disabled while a request is in flight.
                TvButton(
                    onClick = { vm.loginXtream(backToMenu) },
                    enabled = !vm.busy && vm.xtServer.isNotBlank() && vm.xtUser.isNotBlank(),
                ) { Text(if (vm.busy) "Signing in…" else "Sign in") }
            }

            1 -> {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // embyMode 1 is Emby Connect and 0 is Direct. The selected mode is drawn as a
                    // filled button, and switching modes cancels any PIN sign-in first.
                    if (vm.embyMode == 1) TvButton(onClick = { vm.cancelPin(); vm.embyMode = 1 }) { Text("Emby Connect") }
                    else TvTextButton(onClick = { vm.cancelPin(); vm.embyMode = 1 }) { Text("Emby Connect") }
                    if (vm.embyMode == 0) TvButton(onClick = { vm.cancelPin(); vm.embyMode = 0 }) { Text("Direct") }
                    else TvTextButton(onClick = { vm.cancelPin(); vm.embyMode = 0 }) { Text("Direct") }
                }
                Spacer(Modifier.height(8.dp))
                val connectChoices = vm.connectChoices
                val pinCode = vm.pinCode
                // The order of checks matters: an active PIN code or a list of Connect servers is
                // shown before either form, whatever embyMode is set to.
                if (pinCode != null) {
                    // PIN flow active — show the code instead of the form.
                    Text(pinCode, style = MaterialTheme.typography.displayMedium)
                    Text(
                        "On your phone, go to emby.media/pin, sign in, and enter this code.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        "Waiting for confirmation…",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TvTextButton(onClick = { vm.cancelPin() }) { Text("Cancel") }
                } else if (connectChoices != null) {
                    // Multiple servers — pick one.
                    Text(
                        "Pick a server",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    // Each server becomes a button that finishes sign-in through
                    // chooseConnectServer with goHome. All of them are disabled while busy.
                    connectChoices.forEach { choice ->
                        TvOutlinedButton(
                            onClick = { vm.chooseConnectServer(choice, ::goHome) },
                            enabled = !vm.busy,
                            modifier = Modifier.padding(vertical = 2.dp),
                        ) { Text(choice.label) }
                    }
                    // Cancel uses cancelPin, the same call the mode buttons make before switching.
                    TvTextButton(onClick = { vm.cancelPin() }, enabled = !vm.busy) { Text("Cancel") }
                } else if (vm.embyMode == 0) {
                    val back = ::goHome
                    val phoneEntry = remember { FocusRequester() }
                    PhoneEntryButton(requester = phoneEntry) { openEmbyServerForm(requestPhoneEntry, vm) }
                    TvTextField(vm.embyServer, { vm.embyServer = it }, "Server URL", fieldModifier.focusProperties { up = phoneEntry })
                    TvTextField(vm.embyUser, { vm.embyUser = it }, "Username", fieldModifier)
                    TvTextField(vm.embyPass, { vm.embyPass = it }, "Password", fieldModifier, isPassword = true)
                    // Direct sign-in needs a server and a username; the password may be empty.
                    TvButton(
                        onClick = { vm.loginEmbyDirect(back) },
                        enabled = !vm.busy && vm.embyUser.isNotBlank() && vm.embyServer.isNotBlank(),
                    ) { Text(if (vm.busy) "Signing in…" else "Sign in") }
                } else if (vm.connectMethod == null) {
                    // Shown for Emby Connect when no method is chosen yet. Email only sets
                    // connectMethod, while PIN calls startPinLogin right away.
                    Text("How do you want to sign in?", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        TvButton(onClick = { vm.cancelPin(); vm.connectMethod = "email" }) { Text("Email") }
                        TvButton(onClick = { vm.startPinLogin(::goHome) }, enabled = !vm.busy) { Text("PIN") }
                    }
                    Text(
                        "PIN lets you approve on your phone — nothing to type on the TV.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                } else {
                    // The email or username form for Emby Connect needs only the username. Back
                    // returns to the method choice by clearing connectMethod.
                    val phoneEntry = remember { FocusRequester() }
                    PhoneEntryButton(requester = phoneEntry) { openEmbyConnectForm(requestPhoneEntry, vm) }
                    TvTextField(vm.embyUser, { vm.embyUser = it }, "Emby Connect email or username", fieldModifier.focusProperties { up = phoneEntry })
                    TvTextField(vm.embyPass, { vm.embyPass = it }, "Password", fieldModifier, isPassword = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TvButton(
                            onClick = { vm.loginEmbyConnect(::goHome) },
                            enabled = !vm.busy && vm.embyUser.isNotBlank(),
                        ) { Text(if (vm.busy) "Signing in…" else "Sign in") }
                        Spacer(Modifier.width(8.dp))
                        TvTextButton(onClick = { vm.connectMethod = null }) { Text("Back") }
                    }
                }
            }

            2 -> {
                // Without a built-in config, the CloudTV section gets no focus requester and no
                // service id.
                CloudTvAddSection(graph, onAdded = { goHome() })
            }

            else -> {
                // With the code resolver enabled, the activation-code form comes first and the
                // manual portal form sits behind a toggle. With it disabled, only the manual form
                // appears.
                if (vm.resolverEnabled) {
                    Text(
                        "Enter the activation code from your provider. It sets up all your services — no passwords needed on this screen.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                    val phoneEntry = remember { FocusRequester() }
                    val codeField = remember { FocusRequester() }
                    // Set only when an error arrives while the manual portal form is hidden. This
                    // limits the refocus below to that case.
                    var sawActivationError by remember { mutableStateOf(false) }
                    // Return focus to the code field once an activation error is dismissed.
                    LaunchedEffect(vm.error) {
                        if (vm.error != null) {
                            // The effect is keyed on vm.error. A new error records the flag and
                            // stops. When dismissal sets the error back to null, the effect runs
                            // again, clears the flag and refocuses. Example: an error shows while
                            // the manual form is hidden, so the flag becomes true; the dialog is
                            // dismissed, the error becomes null, and codeField gets focus one
                            // frame later.
                            sawActivationError = !vm.showManualPortal
                            return@LaunchedEffect
                        }
                        if (!sawActivationError) return@LaunchedEffect
                        sawActivationError = false
                        // Waits one frame so the dialog has left composition before focus is
                        // requested. runCatching drops a request that fails.
                        withFrameNanos { }
                        runCatching { codeField.requestFocus() }
                    }
                    // Together with the Up targets set on the field and on Activate, this forms a
                    // fixed vertical chain: Activate, then the code field, then the phone entry
                    // button.
                    PhoneEntryButton(phoneEntry, codeField) { openActivationForm(requestPhoneEntry, vm) }
                    TvTextField(vm.activationCode, { vm.activationCode = it }, "Activation code", fieldModifier.focusRequester(codeField).focusProperties { up = phoneEntry })
                    TvButton(
                        onClick = { vm.activateWithCode(::goHome) },
                        enabled = !vm.busy && vm.activationCode.isNotBlank(),
                        modifier = Modifier.focusProperties { up = codeField },
                    ) { Text(if (vm.busy) "Pairing…" else "Activate") }
                    Spacer(Modifier.height(16.dp))
                    // Toggles the manual portal form. While that form is visible, errors do not
                    // trigger the refocus above.
                    TvTextButton(onClick = { vm.showManualPortal = !vm.showManualPortal }) {
                        Text(if (vm.showManualPortal) "Hide manual setup" else "Enter a portal address instead")
                    }
                }
                // The manual form shows when the resolver is off or the user opened it. Both the
                // portal address and the pairing code are required to pair.
                if (!vm.resolverEnabled || vm.showManualPortal) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Advanced: type your provider's full portal address and one-time pairing code.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                    val phoneEntry = remember { FocusRequester() }
                    PhoneEntryButton(requester = phoneEntry) { openProviderForm(requestPhoneEntry, vm) }
                    TvTextField(value = vm.portalUrl, onValueChange = { vm.portalUrl = it }, label = "Portal address", modifier = fieldModifier.focusProperties { up = phoneEntry })
                    TvTextField(value = vm.pairCode, onValueChange = { vm.pairCode = it }, label = "Pairing code", modifier = fieldModifier)
                    TvButton(
                        onClick = { vm.pairProvider(::goHome) },
                        enabled = !vm.busy && vm.portalUrl.isNotBlank() && vm.pairCode.isNotBlank(),
                    ) {
                        Text(if (vm.busy) "Pairing…" else "Pair device")
                    }
                }
            }
        }

        // Progress or result text from the view model, shown under whichever form is active.
        vm.status?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.secondary)
        }

        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Leaves setup through the same goHome path, which clears the back stack.
            TvTextButton(onClick = { goHome() }) { Text("Back to hub") }
        }
    }
}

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

/**
 * Opens phone entry for the Xtream fields, passing the current server, username and name but not
 * the password. Only keys present in the returned map overwrite view-model fields. Signing in
 * still waits for the on-screen button.
 */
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
        r["pass"]?.let { vm.xtPass = it }
        r["label"]?.let { vm.xtLabel = it }
    }
}

/**
 * Same pattern for Direct Emby: server and username carry their current values, and the secret
 * password field does not. Each returned key overwrites one field.
 */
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

/**
 * Emby Connect variant with only username and password. Keys missing from the result leave the
 * existing values unchanged.
 */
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

/**
 * A single-field request. The current activation code is not passed in, and a returned value
 * replaces vm.activationCode.
 */
private fun openActivationForm(open: (String, List<EntryField>, (Map<String, String>) -> Unit) -> Unit, vm: SetupViewModel) {
    open(
        "Enter activation code",
        listOf(EntryField("activation", "Activation code")),
    ) { r -> r["activation"]?.let { vm.activationCode = it } }
}

/**
 * The current portal address is passed in and the pairing code is not. Returned values fill
 * portalUrl and pairCode.
 */
private fun openProviderForm(open: (String, List<EntryField>, (Map<String, String>) -> Unit) -> Unit, vm: SetupViewModel) {
    open(
        "Enter provider details",
        listOf(
            EntryField("portal", "Portal address", vm.portalUrl),
            EntryField("code", "Pairing code"),
        ),
    ) { r ->
        r["portal"]?.let { vm.portalUrl = it }
        r["code"]?.let { vm.pairCode = it }
    }
}

/**
 * Adds the services from the provider's portal, then goes to the home destination and clears
 * the back stack. On error a dialog is shown and dismissing it goes back.
 */
@Composable
fun PortalAddScreen(graph: com.solrivia.app.AppGraph, nav: NavController) {
    // Builds SetupViewModel from graph alone, with no startTab argument.
    val vm: SetupViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SetupViewModel(graph) as T
    })
    // Remembered per NavController so the same lambda reaches addFromPortal across recompositions.
    // Like SetupScreen's goHome, it clears the back stack.
    val goHome: () -> Unit = remember(nav) { {
        nav.navigate("home") { popUpTo(nav.graph.id) { inclusive = true } }
    } }
    // Keyed on Unit, so addFromPortal starts once when the screen enters composition and is not
    // restarted on recomposition.
    LaunchedEffect(Unit) { vm.addFromPortal(goHome) }
    // On dismiss, the error is cleared before this screen is popped.
    vm.error?.let { message ->
        val dismiss: () -> Unit = remember(vm, nav) { { vm.error = null; nav.popBackStack() } }
        TvErrorDialog(message = message, onDismiss = dismiss)
    }
    // Emby self-signed certificate prompt.
    vm.embyCertPrompt?.let { prompt ->
        val trust = remember(vm) { { vm.trustEmbyCertificate() } }
        val cancel = remember(vm) { { vm.cancelEmbyCertificate() } }
        EmbyCertDialog(info = prompt, onTrust = trust, onCancel = cancel)
    }
    Column(Modifier.fillMaxSize().padding(48.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Adding services from your provider…", style = MaterialTheme.typography.headlineSmall)
        // The spinner shows only while vm.busy is true. The heading stays in every state.
        if (vm.busy) {
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator()
        }
    }
}
