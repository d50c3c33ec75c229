package com.solrivia.app.ui.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.data.emby.ConnectAuth
import com.solrivia.app.data.emby.EmbyCertInfo
import com.solrivia.app.data.emby.EmbyCertTrust
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.data.emby.ServerChoice
import com.solrivia.app.data.emby.serverChoicesFor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** ViewModel for onboarding + pairing-mode backend URI entry. */
class SetupViewModel(private val graph: AppGraph, initialTab: Int = -1) : ViewModel() {
    // IPTV (Xtream) tab fields
    var tab by mutableStateOf(initialTab)   // 0 Xtream, 1 Emby, 2 TV Lineup
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var status by mutableStateOf<String?>(null)
    var xtServer by mutableStateOf("")
    var xtUser by mutableStateOf("")
    var xtPass by mutableStateOf("")
    var xtLabel by mutableStateOf("")

    // Emby tab fields
    var embyMode by mutableStateOf(1)        // default to Emby Connect
    var connectMethod by mutableStateOf<String?>(null)   // null / "password" / "pin"
    var embyServer by mutableStateOf("")
    var embyUser by mutableStateOf("")
    var embyPass by mutableStateOf("")
    var connectChoices by mutableStateOf<List<ServerChoice>?>(null)
    var pinCode by mutableStateOf<String?>(null)
    private var pendingConnect: ConnectAuth? = null
    private var pinJob: Job? = null

    // TV Lineup (pairing code) fields
    var portalUrl by mutableStateOf("")
    var pairCode by mutableStateOf("")

    // Service-provider activation code
    var activationCode by mutableStateOf("")
    // One guard for "Add services from your provider": this screen starts it at most once,
    // and only one run may be active at a time across the app.
    private var portalAddStarted = false

    /** Advanced: manually configure the Provider portal. Default: derived from the panel. */
    var showManualPortal by mutableStateOf(false)

    val resolverEnabled: Boolean
        get() = graph.resolver.isEnabled

    private fun run(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true; error = null
            // An exception without a message still shows "Failed", and busy is reset however the
            // block ends.
            try { block() } catch (t: Throwable) { error = t.message ?: "Failed" }
            finally { busy = false }
        }
    }

    fun setFontScale(scale: Float) {
        viewModelScope.launch { graph.settings.setFontScale(scale) }
    }


    fun loginXtream(onDone: () -> Unit) = run {
        // A failed require reaches the UI as its message through run.
        require(xtServer.isNotBlank() && xtUser.isNotBlank() && xtPass.isNotBlank()) { "Fill in all fields" }
        graph.login(xtServer.trim(), xtUser.trim(), xtPass.trim())
        // Fetch + cache the catalog before onboarding proceeds.
        graph.library.refresh(force = true)
        onDone()
    }

    /**
     * Subscribe with the built-in service: connect to whichever built-in host answers
     * first, using the built-in login.
     */
    fun loginXtreamBuiltIn(servers: List<String>, onDone: () -> Unit) = run {
        graph.loginWithBuiltIn(servers)
        // Same post-login contract as loginXtream: force the catalog fetch, then provision
        // the provider portal.
        graph.library.refresh(force = true)
        // The portal is provisioned only after the catalog fetch succeeded, and any failure skips
        // onDone.
        graph.autoProvisionPortal()
        onDone()
    }

    /** The certificate the operator must currently decide on, shown by the setup dialog. */
    var embyCertPrompt by mutableStateOf<EmbyCertInfo?>(null)
    private val EMBY_AUTH_STATUSES = setOf(401)
    private var embyCertDecision: CompletableDeferred<Boolean>? = null

    /**
     * Trust-on-first-use offer for a server whose certificate failed validation: the
     * certificate is shown to the operator, who decides whether to accept it. Returns the
     * trust to pin, or null to decline. Only certificate failures are ever offered, and
     * nothing is pinned until the operator says yes.
     */
    private suspend fun askToTrust(serverUrl: String, failure: Throwable): EmbyCertTrust? {
        if (!EmbyTls.isCertificateFailure(failure)) return null
        // An unreachable or uninspectable server yields null, which declines the offer and
        // rethrows the original error.
        val info = withContext(Dispatchers.IO) { EmbyTls.inspectServerCertificate(serverUrl) } ?: return null
        val decision = CompletableDeferred<Boolean>()
        embyCertDecision = decision
        embyCertPrompt = info
        // This suspends until trustEmbyCertificate or cancelEmbyCertificate completes the
        // deferred. The finally clears the prompt even when the coroutine is cancelled, so a stale
        // dialog cannot outlive its request.
        return try { if (decision.await()) info.trust else null }
        finally { embyCertPrompt = null; embyCertDecision = null }
    }

    /**
     * The safe call makes this a no-op when no prompt is pending. A second completion of the same
     * deferred is ignored.
     */
    fun trustEmbyCertificate() { embyCertDecision?.complete(true) }
    fun cancelEmbyCertificate() { embyCertDecision?.complete(false) }

    /**
     * Run [step] once against the normal trust path, and — only if it fails with a TLS
     * certificate problem — once more with the operator's explicit decision to trust the
     * presented certificate. Nothing else failing is intercepted; a declined prompt
     * rethrows the original error.
     */
    private suspend fun <T> withCertPrompt(serverUrl: String, step: suspend (EmbyCertTrust?) -> T): T =
        try { step(null) } catch (e: Exception) {
            // Cancellation is rethrown before anything else so that leaving the screen or
            // cancelling never opens a certificate prompt.
            if (e is CancellationException) throw e
            val trust = askToTrust(serverUrl, e) ?: throw e
            // The retry runs once, outside the try, so a second failure propagates as-is and is
            // never offered for trust again.
            step(trust)
        }

    fun loginEmbyDirect(onDone: () -> Unit) = run {
        require(embyServer.isNotBlank() && embyUser.isNotBlank() && embyPass.isNotBlank()) { "Fill in all fields" }
        val server = embyServer.trim()
        withCertPrompt(server) { trust -> graph.loginEmbyDirect(server, embyUser.trim(), embyPass.trim(), trust) }
        // Reconcile the portal binding so content follows the account.
        graph.reconcilePortalBinding()
        onDone()
    }

    fun loginEmbyConnect(onDone: () -> Unit) = run {
        require(embyUser.isNotBlank() && embyPass.isNotBlank()) { "Fill in all fields" }
        afterConnectAuth(graph.embyConnectAuthenticate(embyUser.trim(), embyPass.trim()), onDone)
    }

    private suspend fun afterConnectAuth(auth: com.solrivia.app.data.emby.ConnectAuth, onDone: () -> Unit) {
        // This is stored before the server list is fetched, so chooseConnectServer can reuse the
        // same auth when several servers come back.
        pendingConnect = auth
        val servers = graph.emby.connectServers(auth)
        check(servers.isNotEmpty()) { "No servers are linked to this Emby Connect account" }
        val choices = serverChoicesFor(servers)
        // With several choices the function returns without calling onDone, and the flow continues
        // only when the user picks one in chooseConnectServer.
        if (choices.size == 1) {
            withCertPrompt(choices.first().address) { trust ->
                val chosen = choices.first()
                graph.loginEmbyConnectExchange(auth, chosen.index, chosen.address, trust)
            }
            graph.reconcilePortalBinding()
            onDone()
        } else {
            // Several servers linked (e.g. a LAN address and a public URL): let the user pick.
            connectChoices = choices
        }
    }

    fun chooseConnectServer(choice: ServerChoice, onDone: () -> Unit) = run {
        val auth = checkNotNull(pendingConnect) { "Sign in to Emby Connect again" }
        // Re-confirm the server is still linked before the exchange.
        withCertPrompt(choice.address) { trust ->
            val fresh = graph.emby.connectServers(auth).firstOrNull { it.userId == choice.userId }
                ?: throw IllegalStateException("That server is no longer linked to this Emby Connect account")
            // The index comes from the freshly fetched entry, matched by userId, while the address
            // stays the one the user picked.
            graph.loginEmbyConnectExchange(auth, fresh.index, choice.address, trust)
        }
        // This is cleared only after a successful exchange, so after a failure the same choices
        // remain available to pick again.
        connectChoices = null; pendingConnect = null
        graph.reconcilePortalBinding()
        onDone()
    }

    fun startPinLogin(onDone: () -> Unit) {
        // Any earlier PIN wait is cancelled first, so only one code is polled at a time.
        pinJob?.cancel()
        pinJob = viewModelScope.launch {
            busy = true; error = null
            try {
                val created = graph.connectPinCreate()
                pinCode = created.code
                val auth = graph.connectPinWait(created.deviceId, created.pin)
                pinCode = null
                // Same tail as the password path: the server-choice fork and the portal
                // reconciliation; onDone fires from whichever branch resolves.
                afterConnectAuth(auth, onDone)
            } catch (t: Throwable) {
                error = t.message ?: "PIN sign-in failed"; pinCode = null
            }
            finally { busy = false }
        }
    }

    fun cancelPin() { pinJob?.cancel(); pinCode = null; connectChoices = null }

    /** Pair with the provider portal using the entered pairing code. */
    fun pairProvider(onDone: () -> Unit) = run {
        // A locally forced portal is cleared before pairing, so the new code is not paired against
        // it.
        graph.saveTvPortal(null, null)   // fresh code clears any locally-forced portal first
        pairWithCode(portalUrl.trim(), pairCode.trim(), onDone)
    }

    fun addFromPortal(onDone: () -> Unit) {
        if (portalAddStarted) return
        // The flag is set before the app-wide check, so even a rejected attempt counts as this
        // screen's one start and a second tap never retries.
        portalAddStarted = true
        if (!graph.portalAddRunning.compareAndSet(false, true)) {
            error = "Already adding services from your provider."
            return
        }
        run {
            try {
                graph.addServicesFromPortal()
                onDone()
            } finally {
                // The app-wide flag is released whether the add succeeds or throws, so a failed
                // run does not block later runs elsewhere.
                graph.portalAddRunning.set(false)
            }
        }
    }

    fun activateWithCode(onDone: () -> Unit) = run {
        require(activationCode.isNotBlank()) { "Enter the activation code" }
        graph.activateWithCode(activationCode.trim())
        onDone()
    }

    private suspend fun pairWithCode(portalBase: String, code: String, onDone: () -> Unit) {
        pairWith(portalBase, false, onDone) { graph.pairPortal(portalBase, code, it) }
    }
}
