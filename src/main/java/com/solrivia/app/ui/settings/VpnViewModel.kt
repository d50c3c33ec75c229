package com.solrivia.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.vpn.VpnAuth
import com.solrivia.app.vpn.VpnLocation
import com.solrivia.app.vpn.VpnLogin
import com.solrivia.app.vpn.VpnServer
import com.solrivia.app.vpn.VpnState
import com.solrivia.app.vpn.loginPrefill
import com.solrivia.app.vpn.pickLastLocation
import com.solrivia.app.vpn.splitLastSelection
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the VPN settings section: the server picker and its locations, saved logins, and the
 * connection state. Holds picker/dialog UI state and persists the user's prefs.
 */
class VpnViewModel(private val graph: AppGraph) : ViewModel() {

    /** The app-wide connection state. */
    val state: StateFlow<VpnState> = graph.vpn.state
    /** Saved per-provider logins (provider key -> login). */
    val logins: Flow<Map<String, VpnLogin>> = graph.vpnStore.logins

    /** A pending login prompt, for a server without a usable saved login. */
    var loginPrompt: VpnLoginPrompt? by mutableStateOf(null)

    /** The server and location of the current connect made with stored or submitted credentials, so
     *  an authentication failure can be attributed to it. */
    private var attempt: Pair<VpnServer, VpnLocation>? = null
    /** [request] value associated with [attempt]; a stale failure is ignored. */
    private var attemptRequest = -1

    /** Servers from the last refresh, also searched by [connectLast]. */
    var servers: List<VpnServer> by mutableStateOf(emptyList())
    var busy: Boolean by mutableStateOf(false)

    /** Server picker open. */
    var pickerOpen: Boolean by mutableStateOf(false)
    /** The server whose locations are drilled into; null = showing the list of servers. */
    var expandedServer: VpnServer? by mutableStateOf(null)
    /** Locations of [expandedServer], loaded lazily on select. */
    var locations: List<VpnLocation> by mutableStateOf(emptyList())
    var loadingLocations: Boolean by mutableStateOf(false)
    /** Set when the location fetch came back empty, so the panel can surface it. */
    var locationError: String? by mutableStateOf(null)
    /** The user's own config URL, used as the "My VPN" server. */
    var customConfigUrl: String by mutableStateOf("")
    /** The user's saved VPN credentials, sent when connecting to a custom server. */
    var username: String by mutableStateOf("")
    var password: String by mutableStateOf("")
    /** Route only this app through the tunnel (split tunnel). */
    var perAppOnly: Boolean by mutableStateOf(true)
    /** The name of the selected server, without its location. */
    var selectedServer: String by mutableStateOf("")

    /** The last server+location picked. */
    var lastSelection: String by mutableStateOf("")
    /** Reconnecting to the last selection; blocks another reconnect while set. */
    var reconnecting: Boolean by mutableStateOf(false)
    /** In-flight lookups of a provider's saved login. */
    var loginLookups: Int by mutableStateOf(0)
        private set

    /** Inline error under the custom config URL ("add your URL first"). */
    var ownError: String? by mutableStateOf(null)
    /** Connect-failure message. */
    var connectError: String? by mutableStateOf(null)

    /** The "My VPN" panel is open. */
    var ownVpnOpen: Boolean by mutableStateOf(false)

    /** Which VPN button should take focus next, set when a picker or panel closes. */
    var refocus: VpnRefocus? by mutableStateOf(null)

    /**
     * Generation token: each user action that starts, replaces or cancels async VPN work bumps it,
     * and async work snapshots it and drops its result once it no longer matches.
     */
    private var request = 0
    private var loadJob: Job? = null
    private var reconnectJob: Job? = null
    private var refreshJob: Job? = null

    init {
        viewModelScope.launch {
            val store = graph.vpnStore
            customConfigUrl = store.customConfigUrlNow()
            username = store.usernameNow()
            password = store.passwordNow()
            perAppOnly = store.perAppOnlyNow()
            // Keeps only the server name from "server · location"; with no separator the whole
            // string is kept.
            selectedServer = store.selectedServer.first().substringBefore(" · ")
            refresh()
        }
        // Mirror the persisted selection as the last-selection label.
        viewModelScope.launch { graph.vpnStore.selectedServer.collect { lastSelection = it } }
        // Track the last connect so Error("Authentication failed") can be attributed to the
        // provider that actually failed.
        viewModelScope.launch {
            // StateFlow is conflated, so short-lived intermediate states can be skipped; only the
            // latest value is seen.
            state.collect { s ->
                val t = attempt ?: return@collect
                // A newer token invalidates the retained attempt.
                if (attemptRequest != request) { attempt = null; return@collect }
                // Matched on the exact message text; an error with any other wording ends the
                // attempt like any other failure.
                val rejected = s is VpnState.Error && s.message == "Authentication failed"
                if (!rejected) {
                    // Any other finished state ends the attempt without a prompt.
                    if (s is VpnState.Connected || s is VpnState.Disconnected || s is VpnState.Error) attempt = null
                    return@collect
                }
                attempt = null
                // Drop the rejected password before prompting for a fresh one.
                val key = VpnAuth.providerKey(t.first.name)
                // Capture the token before the first await, so a newer action supersedes this prompt.
                val failedRequest = request
                val store = graph.vpnStore
                val saved = store.loginFor(key)
                if (saved?.password?.isNotEmpty() == true) store.setLogin(key, saved.copy(password = ""))
                // The saved password is already cleared by this point even when a newer action
                // drops the prompt here.
                if (failedRequest != request) return@collect
                val label = saved?.label ?: t.first.name
                // Carry the failed attempt through the prompt, so submitting retries it.
                loginPrompt = VpnLoginPrompt(label, key, saved?.username.orEmpty(), true, t)
            }
        }
    }

    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            busy = true
            val found = graph.vpn.servers()
            // Only the latest refresh applies its list and clears busy.
            if (refreshJob != coroutineContext[Job]) return@launch
            servers = found; busy = false
        }
    }

    /** Open the server picker fresh (top level). */
    fun openPicker() {
        // Cancelled first, so a pending connectLast cannot connect behind the freshly opened
        // picker.
        cancelReconnect()
        expandedServer = null
        locations = emptyList()
        locationError = null
        pickerOpen = true
        if (servers.isEmpty()) refresh()
    }

    fun closePicker() {
        loadJob?.cancel()
        // Queue focus to return to the VPN button before the picker instance disappears.
        if (pickerOpen) refocus = VpnRefocus.SERVER_BUTTON
        pickerOpen = false
        expandedServer = null
        locations = emptyList()
        locationError = null
        loadingLocations = false
    }

    /** Drill into a server and fetch its locations. A server exposing exactly one location has
     *  nothing to choose between, so it connects straight away rather than showing a one-item list. */
    fun openServer(server: VpnServer) {
        loadJob?.cancel()
        expandedServer = server
        locations = emptyList()
        locationError = null
        loadingLocations = true
        loadJob = viewModelScope.launch {
            val found = graph.vpn.locations(server)
            // Only apply if we're still showing that server (not cancelled / backed out).
            if (!isActive || expandedServer !== server || !pickerOpen) return@launch
            loadingLocations = false
            when {
                found.isEmpty() -> {
                    locationError = "Couldn't load locations from ${server.name}."
                }
                found.size == 1 -> {
                    connect(server, found.first())
                }
                else -> locations = found
            }
        }
    }

    fun backToServers() {
        loadJob?.cancel()
        expandedServer = null
        locations = emptyList(); locationError = null; loadingLocations = false
    }

    /** Connect straight to the last picked server and location. Falls back to the picker when there
     *  is none or it can't be found. */
    fun connectLast() {
        val parsed = splitLastSelection(lastSelection) ?: run { openPicker(); return }
        val (name, locName) = parsed
        // A running reconnect, a login lookup or an open prompt each blocks a second start. With
        // no parsable selection the picker opens first, even while one of these is pending.
        if (reconnecting || loginLookups > 0 || loginPrompt != null) return
        if (state.value is VpnState.Connecting) return
        connectError = null; reconnecting = true
        // Snapshot the request token; a newer UI action makes this lookup stale.
        val requestId = ++request
        reconnectJob = viewModelScope.launch {
            try {
                val known = graph.vpn.servers()
                // A fetch with no provider servers (empty or only "My VPN") keeps the earlier list
                // instead of wiping it.
                if (known.any { !it.custom }) servers = known
                // "My VPN" is rebuilt from the current URL rather than looked up; a blank URL
                // yields null and falls through to the error path.
                val server = if (name == "My VPN") {
                    customConfigUrl.trim().takeIf { it.isNotEmpty() }?.let { VpnServer("My VPN", it, custom = true) }
                } else {
                    (known + servers).firstOrNull { it.name == name }
                }
                val location = server?.let { pickLastLocation(name, locName, graph.vpn.locations(it)) }
                // A superseded job cannot continue to either connect or surface its old error.
                if (requestId != request) return@launch
                if (server != null && location != null) {
                    refocus = VpnRefocus.SERVER_BUTTON
                    connect(server, location)
                } else {
                    connectError = "Couldn't find $lastSelection. Pick a location from the list."
                    openPicker()
                }
            } finally {
                // A completed superseded job must not clear the current operation's visible lock.
                if (reconnectJob == coroutineContext[Job]) { reconnecting = false; reconnectJob = null }
            }
        }
    }

    private fun cancelReconnect() {
        // A pending login lookup is in flight too, so it is invalidated as well.
        if (reconnectJob?.isActive == true || loginLookups > 0) {
            // Invalidate before cancelling so a competing async UI action cannot reuse the retry id.
            request++
        }
        reconnectJob?.cancel(); reconnectJob = null
        reconnecting = false
    }

    fun openOwnVpn() { cancelReconnect(); ownError = null; ownVpnOpen = true }
    fun closeOwnVpn() { ownVpnOpen = false; refocus = VpnRefocus.OWN_VPN_BUTTON }

    /** Open the user's own config URL as the "My VPN" server in the picker. */
    fun connectOwn() {
        val url = customConfigUrl.trim()
        if (url.isEmpty()) {
            ownError = "Add your config URL first."
            return
        }
        ownError = null; ownVpnOpen = false
        refocus = VpnRefocus.SERVER_BUTTON
        connectError = null
        openPicker()
        // Order matters: openPicker resets expandedServer, so opening the server first would have
        // its result discarded by the check in openServer.
        openServer(VpnServer("My VPN", url, custom = true))
    }

    /** Connect to a server at a location and make it the selected server. Connects in the app's
     *  routing mode: every app, or just this one if "this app only" is on. */
    fun connect(server: VpnServer, location: VpnLocation) {
        selectedServer = server.name
        connectError = null
        // When reached from openServer's load job this cancels that same job; the rest of connect
        // still runs because nothing here suspends.
        closePicker()
        // Provider configs that need a login use the saved one for the provider, or prompt for it.
        if (!server.custom && VpnAuth.needsLogin(location.ovpn)) {
            // Anything launched here is a new generation of the request token.
            val requestId = ++request
            // Counted while in flight, so a reconnect doesn't start alongside this lookup.
            loginLookups++
            viewModelScope.launch {
                val key = VpnAuth.providerKey(server.name)
                // Decremented in finally, so a failing lookup does not leave connectLast blocked.
                val login = try { graph.vpnStore.loginFor(key) } finally { loginLookups-- }
                if (requestId != request) return@launch
                if (login?.username?.isNotBlank() == true && login.password.isNotBlank()) {
                    attempt = server to location; attemptRequest = requestId
                    graph.vpn.connect(server, location, perAppOnly, login.username, login.password)
                } else {
                    // Prompt, prefilled from the saved login; the typed credentials are only offered
                    // when no custom config URL is set.
                    val (u, p) = if (customConfigUrl.isBlank()) {
                        loginPrefill(login, username, password)
                    } else {
                        loginPrefill(login, "", "")
                    }
                    loginPrompt = VpnLoginPrompt(server.name, key, u, false, server to location, p)
                }
            }
            return
        }
        // Only custom servers send the typed credentials.
        val u = if (server.custom) username else ""
        val p = if (server.custom) password else ""
        // Bumping the token drops any earlier attempt in the state collector, so a rejection from
        // this connect prompts nobody.
        request++
        viewModelScope.launch { graph.vpn.connect(server, location, perAppOnly, u, p) }
    }

    /** Save the submitted login for this provider, then connect if one was pending. */
    fun submitLogin(prompt: VpnLoginPrompt, user: String, pass: String) {
        loginPrompt = null
        refocus = VpnRefocus.SERVER_BUTTON
        // Take a new token synchronously, so the connect stops if a newer UI action happens meanwhile.
        val requestId = ++request
        viewModelScope.launch {
            // Stored before the token check, so the login is kept even if the connect is
            // superseded. Only the username is trimmed.
            graph.vpnStore.setLogin(prompt.provider, VpnLogin(prompt.label, user.trim(), pass))
            if (requestId != request) return@launch
            prompt.then?.let { (server, location) ->
                attempt = server to location
                attemptRequest = requestId
                graph.vpn.connect(server, location, perAppOnly, user.trim(), pass)
            }
        }
    }

    /** Open the login dialog for a provider, prefilled with its saved username. Its Save routes
     *  into [submitLogin]. */
    fun changeLogin(provider: String, login: VpnLogin) {
        // Invalidates any pending lookup or retry that could otherwise open a second prompt over
        // this one.
        request++
        loginPrompt = VpnLoginPrompt(login.label, provider, login.username, false, null)
    }

    /** Forget a saved login (re-lock the location). */
    fun forgetLogin(provider: String) {
        viewModelScope.launch { graph.vpnStore.forgetLogin(provider) }
    }

    fun saveCustomConfigUrl(v: String) {
        customConfigUrl = v; ownError = null
        // The server list is refreshed only after the new URL has been written.
        viewModelScope.launch { graph.vpnStore.setCustomConfigUrl(v); refresh() }
    }
    fun saveUsername(v: String) { username = v; viewModelScope.launch { graph.vpnStore.setUsername(v) } }

    fun savePassword(v: String) { password = v; viewModelScope.launch { graph.vpnStore.setPassword(v) } }

    fun savePerAppOnly(v: Boolean) { perAppOnly = v; viewModelScope.launch { graph.vpnStore.setPerAppOnly(v) } }

    /**
     * Bumping the token keeps a pending lookup or rejection from reopening the prompt just
     * dismissed.
     */
    fun cancelLogin() { request++; loginPrompt = null; refocus = VpnRefocus.SERVER_BUTTON }

    fun disconnect() {
        // The bump drops the tracked attempt, so the resulting Disconnected or Error never
        // triggers a login prompt.
        request++
        refocus = VpnRefocus.SERVER_BUTTON
        graph.vpn.disconnect()
    }
}
